/*
 * Holds one friend as the server reports it (id, name, status, score), and as load and save
 * persist it in the entry list.
 */
package friends;

public final class FriendEntry {
	final FriendManager owner;
	public String friendId;
	public String name;
	public int status;
	public int score;
	
	/**
	 * Defaults are no id, an empty name, status 1 and score 0.
	 */
	public FriendEntry(FriendManager owner) {
		this.owner = owner;
		this.friendId = null;
		this.name = "";
		this.status = 1;
		this.score = 0;
	}
	
	public FriendEntry(FriendManager owner, String friendId, String name, int status, int score) {
		this.owner = owner;
		this.friendId = friendId;
		this.name = name;
		this.status = status;
		this.score = score;
	}
	
}

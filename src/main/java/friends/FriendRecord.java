/*
 * Holds one stored friend's id, last credited points and status, the baseline syncFriends compares
 * server scores against.
 */
package friends;

final class FriendRecord {
	final FriendManager owner;
	public String friendId;
	public int points;
	public int status;
	
	public FriendRecord(FriendManager owner) { 
		this.owner = owner;
	}

	public FriendRecord(FriendManager owner, String friendId, int points, int status) { 
		this.owner = owner;
		this.friendId = friendId;
		this.points = points;
		this.status = status;
	}
}

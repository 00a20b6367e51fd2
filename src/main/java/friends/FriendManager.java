/*
 * Manages the player's friend list: it calls friend endpoints over HTTP, keeps a local copy in a
 * save slot, and turns server scores into gains added to stored totals. Every network call follows
 * one path. It refuses early if the game is blocked or offline, appends ver, userid and key
 * parameters to an endpoint URL, and sends the second half of a key pair as the body. On failure
 * it copies HttpClient's error code, message and detail into static fields that getErrorMessages
 * later reads. getInstance must run first, because it sets the static game reference that the
 * static request methods use. load rebuilds records and entryList from the store's two blobs,
 * syncFriends merges a fresh server list into them, and save writes both back in the same field
 * order.
 */
package friends;

import android.content.Intent;

import app.core.Game;
import app.core.SaveCallback;
import app.screen.Renderer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Vector;

import ralrarex.android.io.HttpClient;
import ralrarex.android.data.ResourceLocator;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.SpriteGroup;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.SaveDecoder;
import ralrarex.android.util.StringUtil;
import ralrarex.app.config.AppConfig;

public final class FriendManager {
	protected static FriendManager instance;
	protected static Game game;
	/**
	 * Sent as the ver parameter on every friend request.
	 */
	private static final int REQUEST_KEY_COUNT_100_GET_22_13 = 100;
	/**
	 * Passed to Game.getKeyPair on each request; element 0 of the pair becomes the key parameter
	 * and element 1's bytes become the request body.
	 */
	private static final String REQUEST_KEY = "kairosofuko";
	
	/**
	 * Server error codes that getErrorMessages tests lastErrorCode against; any other code falls
	 * through to its default pair.
	 */
	private static final int ERROR_TOO_MANY_REQUESTS = -10;
	private static final int ERROR_TOO_MANY_IN_TIMEOUT = -11;
	private static final int ERROR_APPLYING_ALREADY = -12;
	private static final int ERROR_ALREADY_FRIENDS = -13;
	private static final int ERROR_NAME_NOT_MATCHING = -14;
	private static final int ERROR_MAX_FRIENDS_REACHED = -15;
	/**
	 * Written only in the catch blocks of the request methods, from HttpClient; the early blocked
	 * or offline checks throw without touching them, so they keep the previous HTTP failure.
	 */
	protected static int lastErrorCode;
	protected static String lastError;
	protected static String lastErrorDetail;
	private static final String NO_MSG = "";
	/**
	 * Returns two display strings chosen by lastErrorCode. In the first four branches name fills
	 * the <0> placeholder of the first string; the formats of the last two branches carry no <0>,
	 * so name is passed but not shown.
	 */
	public static String[] getErrorMessages(final String name) {
		String error, error2;
		if(lastErrorCode == ERROR_TOO_MANY_REQUESTS) {
			//ERROR_TOO_MANY_REQUEST
			error = StringUtil.format("<0>\u5148\u751f\n\u4e00\u5b9a\u8981\u586b\u5199\u670b\u53cb\n\u4e0d\u7136\u65e0\u6cd5\u7533\u8bf7\u3002", name);
			error2 = "\u60a8\u6700\u591a\u53ef\u4ee5\u6ce8\u518c\u4e94\u4e2a\u670b\u53cb";
		} else if(lastErrorCode == ERROR_TOO_MANY_IN_TIMEOUT) {
			//ERROR_TOO_MANY_IN_TIMEOUT
			error = StringUtil.format("<0>\u5148\u751f\n\u7533\u8bf7\u9971\u548c\u4e86\n\u7533\u8bf7\u5931\u8d25\u2026\u3002", name);
			error2 = "\u60a8\u6700\u591a\u53ef\u4ee5\u6ce8\u518c\u4e94\u4e2a\u670b\u53cb";
		} else if(lastErrorCode == ERROR_APPLYING_ALREADY) {
			//ERROR_APPLYING_ALREADY
			error = StringUtil.format("<0>\u5148\u751f\n\u5df2\u7ecf\u6b63\u5728\n\u7533\u8bf7\u4e2d\u3002", name);
			error2 = "\u8bf7\u8010\u5fc3\u7b49\u5f85\u6279\u51c6\u3002";
		} else if(lastErrorCode == ERROR_ALREADY_FRIENDS) {
			//ERROR_ALREADY_FRIENDS
			error = StringUtil.format("<0>\u5148\u751f\n\u5df2\u7ecf\n\u767b\u9646\u8fc7\u8fd9\u4e2a\u670b\u53cb\u4e86\u3002", name);
			error2 = "\u6211\u5f88\u9ad8\u5174\u80fd\u5ef6\u957f\u6e38\u620f\u65f6\u95f4";
		} else if(lastErrorCode == ERROR_NAME_NOT_MATCHING) {
			//ERROR_NAME_NOT_MATCHING
			error = StringUtil.format("\u641c\u7d22\u4e0d\u5230\n\u60a8\u7684\u670b\u53cb", name);
			error2 = "\u8bf7\u68c0\u67e5\u8f93\u5165\u5185\u5bb9";
		} else if (lastErrorCode == ERROR_MAX_FRIENDS_REACHED) {
			//ERROR_MAX_FRIENDS_REACHED
			error = StringUtil.format("\u4e0d\u80fd\n\u6ce8\u518c\u670b\u53cb", name);
			error2 = "\u670b\u53cb\u5df2\u7ecf\u8fbe\u5230\u4e86\u6700\u9ad8\u76845\u4eba";
		} else {
			// Reached for every other code, including 0 and -300.
			error = StringUtil.format("\u65e0\u6cd5\u901a\u4fe1\u3002\n\u8bbe\u7f6e\u786e\u8ba4\u65f6\u95f4\n\u8bf7\u518d\u6b21\u6311\u6218\u3002", name);
			error2 = "\u60a8\u6700\u591a\u53ef\u4ee5\u6ce8\u518c\u4e94\u4e2a\u670b\u53cb";
		}
		return new String[] {error, error2};
	}
	
	/**
	 * Same lookup with an empty name, so any <0> slot in the chosen message is filled with
	 * nothing.
	 */
	public static String[] getDefaultMessages() {
		return getErrorMessages(NO_MSG);
	}
	
	/**
	 * Sends the message number with no name parameter, since fetchNameInfo omits name when it is
	 * empty.
	 */
	public static String fetchMessage(int msg) throws Exception {
		return fetchNameInfo(NO_MSG, msg);		
	}
	
	/**
	 * Passes -1, which fetchNameInfo treats as no m parameter.
	 */
	public static String fetchText(String name) throws Exception {
		return fetchNameInfo(name, -1);
	}
	
	/**
	 * Starts a send intent carrying title as subject and str as body through the activity
	 * IApplication returns; no result is read back.
	 */
	public static void shareText(String title, String str) {
        Intent itnt = new Intent();
        itnt.setAction(Intent.ACTION_SEND);
        itnt.setType("text/Gmail");
        itnt.putExtra(Intent.EXTRA_SUBJECT, title);
        itnt.putExtra(Intent.EXTRA_TEXT, str);
		IApplication.getActivity().startActivity(itnt);
	}
	
	/**
	 * Sends name and msg to the register URL and returns the response as text, or an empty string
	 * when the body is null or empty. The name parameter is appended only when name is non-empty,
	 * and m only when msg is not -1. So fetchText("abc") sends ver, userid, name and key, while
	 * fetchMessage(2) sends ver, userid, m and key. The name is URL-encoded as UTF-8 first.
	 */
	public static String fetchNameInfo(String name, int msg) throws Exception {
		if (game.isBlocked())
			throw new Exception();
		if (!game.isNetworkEnabled())
			throw new Exception();
		String id = game.getUserId();
		try {
			String ver = Game.param("&ver=", String.valueOf(REQUEST_KEY_COUNT_100_GET_22_13));
			String userId = Game.param("&userid=", id);
			String name_encoded = Game.param("&name=", URLEncoder.encode(name, "UTF-8"));
			String m = Game.param("&m=", String.valueOf(msg));
			String[] keyAndSalt = Game.getKeyPair(REQUEST_KEY);
			String key = Game.param("&key=", String.valueOf(keyAndSalt[0]));
			byte[] sendData = HttpClient.request(AppConfig.registFriendUrl + ver + userId +
				(name.length() > 0 ? name_encoded : NO_MSG) + (msg == -1 ? NO_MSG : m) + 
				key, keyAndSalt[1].getBytes(), true);
			return (sendData != null && sendData.length > 0)? new String(sendData): NO_MSG;
		} catch (Exception e) {
			// A -300 code also notifies the game before the error fields are recorded and the
			// exception is rethrown.
			if(HttpClient.getErrorCode() == -300) {
				game.onServerError();
			}
			lastError = HttpClient.getErrorMessage();
			lastErrorCode = HttpClient.getErrorCode();
			lastErrorDetail = HttpClient.getErrorDetail();
			throw e;
		}
	}

	/**
	 * Posts friendId to the approve URL. The response body is ignored: success returns 0, and any
	 * failure records the HTTP error and rethrows.
	 */
	public static int sendFriendRequest(String friendId) throws Exception {
		if (game.isBlocked())
			throw new Exception();
		if (!game.isNetworkEnabled())
			throw new Exception();
		String id = game.getUserId();
		try {
			String ver = Game.param("&ver=", String.valueOf(REQUEST_KEY_COUNT_100_GET_22_13));
			String userId = Game.param("&userid=", id);
			String friendIdStr = Game.param("&friendid=", friendId);
			String[] keyAndSalt = Game.getKeyPair(REQUEST_KEY);
			String key = Game.param("&key=", String.valueOf(keyAndSalt[0]));
			HttpClient.request(AppConfig.friendApproveUrl + ver + userId +
				friendIdStr + key, keyAndSalt[1].getBytes(), true);
			return 0;
		} catch (Exception e) {
			lastError = HttpClient.getErrorMessage();
			lastErrorCode = HttpClient.getErrorCode();
			lastErrorDetail = HttpClient.getErrorDetail();
			throw e;
		}
	}
	
	/**
	 * Same request shape as sendFriendRequest but sent to the refuse URL; returns 0 on success.
	 */
	public static int removeFriend(String friendId) throws Exception {
		if (game.isBlocked())
			throw new Exception();
		if (!game.isNetworkEnabled())
			throw new Exception();
		String id = game.getUserId();
		try {
			String ver = Game.param("&ver=", String.valueOf(REQUEST_KEY_COUNT_100_GET_22_13));
			String userIdStr = Game.param("&userid=", id);
			String friendIdStr = Game.param("&friendid=", friendId);
			String[] keyAndSalt = Game.getKeyPair(REQUEST_KEY);
			String key = Game.param("&key=", String.valueOf(keyAndSalt[0]));
			HttpClient.request(AppConfig.friendRefuseUrl + ver + userIdStr +
				friendIdStr + key, keyAndSalt[1].getBytes(), true);
			return 0;
		} catch (Exception e) {
			lastError = HttpClient.getErrorMessage();
			lastErrorCode = HttpClient.getErrorCode();
			lastErrorDetail = HttpClient.getErrorDetail();
			throw e;
		}
	}
	
	/**
	 * Picks the dialog by state. Without a stored user code it builds Renderer(0) carrying info,
	 * even when info is null. With a code, null gives Renderer(2) and a non-null entry gives
	 * Renderer(4) carrying it. It goes through getInstance, so store must already be loaded.
	 */
	public static Renderer buildDialog(FriendEntry info) {
		if (!FriendManager.getInstance().hasUserCode()) {
			Renderer d = new Renderer(0);
			d.selectedFriend = info;
			return d;
		}
		if (info == null) {
			return new Renderer(2);
		} else {
			Renderer d = new Renderer(4);
			d.selectedFriend = info;
			return d;
		}
	}
	
	public static Renderer openDialog() {
		return buildDialog(null);
	}
	
	/**
	 * Creates the single manager lazily and sets the static game reference at the same time; the
	 * static request methods dereference game, so this must have run once before them.
	 */
	public static FriendManager getInstance() {
		if (instance == null) {
			instance = new FriendManager();
			game = Game.getInstance();
		}
		return instance;
	}
	
	private FriendManager() {}
	
	/**
	 * Initial contents for a fresh store: no records, five zero counts, no longs, two empty
	 * strings and two empty byte arrays.
	 */
	public static final SaveDecoder[] emptyRecords = new SaveDecoder[0];
	public static final byte[][] emptyByteArrays = new byte[2][0];
	public static final int[] zeroCounts = {0, 0, 0, 0, 0};
	public static final long[] emptyLongs = new long[0];
	public static final String[] emptyStrings = {"", ""};
	/**
	 * Status value for an accepted friend; loadFriends files status 1 as a request instead.
	 */
	private static final int FRIENDS = 3;
	public SaveDecoder store;
	/**
	 * Set by syncFriends when the server lists someone with no local record; read through isDirty.
	 */
	private boolean notify;
	/**
	 * Filled by loadFriends from the server: friends holds status-3 entries and requests holds
	 * status-1 entries. Both are cleared before every fetch and again on its failure.
	 */
	public Vector friends = new Vector();
	public Vector requests = new Vector();
	/**
	 * Persisted entries: rebuilt from blob 1 by load, and grown by syncFriends when a new accepted
	 * friend appears.
	 */
	public Vector entryList = new Vector();
	
	/**
	 * Cleared together by reset.
	 */
	public boolean loading = false;
	public boolean ready = false;
	public int level = -1;
	public int pendingCode;
	/**
	 * Supplies the sprites and mode that drawInviteView draws; it must hold at least two sprites
	 * before drawing.
	 */
	public SpriteGroup screen;
	
	/**
	 * Replaces store with a new decoder built from the static empty arrays, discarding any
	 * previously loaded state.
	 */
	private void initStore() {
		store = new SaveDecoder(emptyRecords, zeroCounts, emptyLongs, emptyStrings, emptyByteArrays);
	}
	
	/**
	 * Reads save slot 3 into store, then rebuilds records from blob 0 and entryList from blob 1.
	 * The locator is closed in finally whenever it was opened, and exceptions from opening or
	 * decoding reach the caller.
	 */
	public final boolean load() throws Exception {
		ResourceLocator rl = null;
		try {
			rl = ResourceLocator.open(3);
			boolean exists = rl.count() != 0;
			if (exists) {
				byte[] data = ResourceLocator.getFrames(3, 0);
				initStore();
				store.decode(data);
			} else {
				// A slot with no records gets one added and a default store written, so later
				// loads take the decode branch.
				rl.addRecord();
				initStore();
				save();
			}
			// Both lists are rebuilt only when blob 0 has data; otherwise they keep what they
			// already held.
			if (store.blobs[0] != null && store.blobs[0].length != 0) {
				// Clearing first keeps a repeated load from duplicating records.
				records.clear();
				ByteArrayInputStream is = new ByteArrayInputStream(store.blobs[0]);
				
				if(is.available() > 0) {
					// Blob 0 layout: an int count, then for each record an id string, a points int
					// and a status int, in the order save writes them.
					int recLen = DataIo.readInt(is);
					for(int i = 0; i < recLen; ++i) {
						FriendRecord rec = new FriendRecord(this);
						rec.friendId = DataIo.readString(is);
						rec.points = DataIo.readInt(is);
						rec.status = DataIo.readInt(is);
						records.addElement(rec);
					}
				}
				
				is.close();
				entryList.clear();
				is = new ByteArrayInputStream(store.blobs[1]);
				
				if(is.available() > 0) {
					// Blob 1 layout: an int count, then for each entry id, status, score and name,
					// mirroring save.
					int recLen = DataIo.readInt(is);
					for(int i = 0; i < recLen; ++i) {
						FriendEntry e = new FriendEntry(this);
						e.friendId = DataIo.readString(is);
						e.status = DataIo.readInt(is);
						e.score = DataIo.readInt(is);
						e.name = DataIo.readString(is);
						entryList.addElement(e);
					}
				}
			
				is.close();
			}
			// Each load copies values[4] into values[2]. syncFriends later adds gains to values[3]
			// and values[4], so values[2] keeps the values[4] total as it stood at load time.
			store.values[2] = store.values[4];
			return true;
		} finally {
			if(rl != null)
				ResourceLocator.close();
		}
	}
	
	/**
	 * Serializes records into blob 0 and entryList into blob 1, then writes the encoded store to
	 * slot 3. The field order here must match load's reads exactly, or every later field is
	 * misread.
	 */
	public final void save() throws Exception {
		ResourceLocator rl = null;
		try {
			/* serialize data into byte array */
			ByteArrayOutputStream os = null;
			try {
				os = new ByteArrayOutputStream();
				DataIo.writeInt(os, records.size());
				
				FriendRecord rec;
				for(int i = 0; i < records.size(); ++i) {
					rec = (FriendRecord) records.elementAt(i);
					DataIo.writeString(os, rec.friendId);
					DataIo.writeInt(os, rec.points);
					DataIo.writeInt(os, rec.status);
				}
				
				store.blobs[0] = os.toByteArray();
				os.close();
				os = new ByteArrayOutputStream();
				DataIo.writeInt(os, entryList.size());
				
				FriendEntry e;
				for(int i = 0; i < entryList.size(); ++i) {
					e = (FriendEntry) entryList.elementAt(i);
					DataIo.writeString(os, e.friendId);
					DataIo.writeInt(os, e.status);
					DataIo.writeInt(os, e.score);
					DataIo.writeString(os, e.name);
				}
				
				store.blobs[1] = os.toByteArray();	
				os.close();
			} finally {
				if (os != null)
					os.close();
			}
			
			/* save data to the record store */
			rl = ResourceLocator.open(3);
			// The save callback is installed only for this write and is cleared in finally, even
			// when the write throws.
			ResourceLocator.setCallback(new SaveCallback());
			rl.write(0, store.toBytes());
		} finally {
			ResourceLocator.setCallback(null);
			if(rl != null)
				ResourceLocator.close();
		}
	}
	
	/**
	 * Refreshes friends and requests from the server, merges them into records, adds score gains
	 * to the stored totals, then saves. It returns silently when offline or without a user code.
	 * If loadFriends fails it throws, leaving notify false.
	 */
	public final void syncFriends() throws Exception {
		if (!game.isNetworkEnabled()) 
			return;
		if (!hasUserCode()) 
			return;
		try {
			
			notify = false;
			loadFriends();
			// Friends come before requests; each entry is matched against records by id.
			Vector combinedList = new Vector();
			
			// Combining two lists
			for (int j = 0; j < friends.size(); ++j) {
				combinedList.addElement(friends.elementAt(j));
			}
			for (int k = 0; k < requests.size(); ++k) {
				combinedList.addElement(requests.elementAt(k));
			}
			
			// Adding friends who are not in record list
			// Updating friends currently in record list
			int newFriendsScore = 0;
			boolean recordExist = false;
			for (int i = 0; i < combinedList.size(); ++i) {
				FriendEntry fe = (FriendEntry) combinedList.elementAt(i);
				recordExist = false;
				for (int j = 0; j < records.size(); ++j) {
					FriendRecord rec = (FriendRecord) records.elementAt(j);
					if (fe.friendId.equals(rec.friendId)) {
						// Only accepted friends can add score, and only by increases. A record at
						// 10 points with a server score of 25 adds 15, while a server score of 7
						// adds nothing but still resets the record to 7.
						if (fe.status == FRIENDS) {
							final int pointDiff = fe.score - rec.points;
							if (pointDiff > 0)
								newFriendsScore += pointDiff;
							rec.points = fe.score;
						}
						rec.status = fe.status;
						recordExist = true;
						break;
					}
				}
				// An unknown id with status 3 becomes a new record and a new entry and contributes
				// its whole score, e.g. 40; an unknown request only sets notify and is not stored.
				if (!recordExist) {
					if (fe.status == FRIENDS) {
						FriendRecord rec = new FriendRecord(this, fe.friendId, fe.score, fe.status);
						records.addElement(rec);
						newFriendsScore += fe.score;
						entryList.addElement(fe);
					}
					notify = true;
				}
			}
			
			// Adding the gained score to the stored totals
			store.values[3] += newFriendsScore;
			store.values[4] += newFriendsScore;
			
			// Updating friends who exist in record but not in list anymore
			for (int i = 0; i < records.size(); ++i) {
				FriendRecord rec = (FriendRecord) records.elementAt(i);
				if (rec.status == FRIENDS) {
					recordExist = false;
					for (int j = 0; j < friends.size(); ++j) {
						FriendEntry fe = (FriendEntry) friends.elementAt(j);
						if (rec.friendId.equals(fe.friendId)) {
							recordExist = true;
							break;
						}
					}
					if (!recordExist)
						rec.status = -1;
				}
			}
			
			save();
		} catch (Exception e) {
			notify = false;
			throw e;
		}
	}
	 
	/**
	 * Fetches the list, fills friends and requests, and returns friends. It needs network access,
	 * no block and a stored user code.
	 */
	private Vector loadFriends() throws Exception {
		if (game.isBlocked()) 
			throw new Exception();
		if (!game.isNetworkEnabled()) 
			throw new Exception();
		if (!FriendManager.instance.hasUserCode()) 
			throw new Exception();
		String id = game.getUserId();
		FriendManager.instance.friends.removeAllElements();
		FriendManager.instance.requests.removeAllElements();
		try {
			String ver = Game.param("&ver=", String.valueOf(REQUEST_KEY_COUNT_100_GET_22_13));
			String userId = Game.param("&userid=", id);
			String[] keyAndSalt = Game.getKeyPair(REQUEST_KEY);
			String key = Game.param("&key=", String.valueOf(keyAndSalt[0]));
			byte[] sendData = HttpClient.request(AppConfig.friendGetUrl + ver + userId +
				key, keyAndSalt[1].getBytes(), true);
			// Expected body: two lines, a total count, then comma-separated users, each written as
			// id|name|status|points.
			if (sendData != null && sendData.length > 0) {
				String resultList = new String(sendData);
				String[] parts = StringUtil.split(resultList, "\n");
				// A body that does not split into exactly two lines leaves both lists empty and
				// returns without error.
				if (parts.length == 2) {
					for (int i = 0, count = Integer.valueOf(parts[0]); i < parts.length; ++i) {
						if (i == 1) {
							String[] users = StringUtil.split(parts[i], ",");
							for (int j = 0; j < users.length; ++j) {
								String[] detail = StringUtil.split(users[j], "|");
								String friendId = detail[0];
								String name = detail[1];
								int status = Integer.valueOf(detail[2]);
								int points = Integer.valueOf(detail[3]);
								FriendEntry fe = new FriendEntry(this, friendId, name, status, points);
								// Status 1 goes to requests and status 3 to friends; any other
								// status is dropped, which then makes the count check fail.
								if (status == 1)
									FriendManager.instance.requests.addElement(fe);
								else if(status == FRIENDS)
									FriendManager.instance.friends.addElement(fe);
							}
							
							// The header count must equal the entries kept; e.g. header 3 with two
							// friends and one request passes.
							if (count != FriendManager.instance.friends.size() + FriendManager.instance.requests.size()) {
								//DIFFERENT AMOUNTS IN HEADER AND TOTAL LIST
								throw new Exception("\u53f7\u7801\u4e0d\u5339\u914d");
							}
						}
					}
				}
			}
		} catch (Exception e) {
			lastError = HttpClient.getErrorMessage();
			lastErrorCode = HttpClient.getErrorCode();
			lastErrorDetail = HttpClient.getErrorDetail();
			// Failure empties both lists again, so callers never see a partial list.
			FriendManager.instance.friends.removeAllElements();
			FriendManager.instance.requests.removeAllElements();
			throw e;
		}
		return FriendManager.instance.friends;
	}
	
	private FriendEntry session;
	
	/**
	 * Returns the stored user code from texts[0]. With force, an invalid code throws first;
	 * otherwise the game is asked to refresh when its userCode is not the same object as the
	 * stored one.
	 */
	public final String getUserCode(boolean force) throws Exception {
		if (force) {
			if (game.isCodeInvalid()) 
				throw new Exception();
			if (game.userCode != store.texts[0]) 
				game.refreshUserCode();
		}
		return store.texts[0];
	}
	
	/**
	 * Asks the random URL for one user and parses a single id|name|status|points reply into an
	 * entry; a null or empty body returns null.
	 */
	private FriendEntry fetchFriendInfo() throws Exception {
		if (game.isBlocked()) 
			throw new Exception();
		if (!game.isNetworkEnabled()) 
			throw new Exception();
		String id = game.getUserId();
		try {
			String ver = Game.param("&ver=", String.valueOf(REQUEST_KEY_COUNT_100_GET_22_13));
			String userId = Game.param("&userid=", id);
			String[] keyAndSalt = Game.getKeyPair(REQUEST_KEY);
			String key = Game.param("&key=", String.valueOf(keyAndSalt[0]));
			byte[] sendData = HttpClient.request(AppConfig.friendRandomUrl + ver + userId +
				key, keyAndSalt[1].getBytes(), true);
			if (sendData != null && sendData.length > 0) {
				String resultList = new String(sendData);
				String[] parts = StringUtil.split(resultList, FIELD_DELIMITER);
				String friendId = parts[0];
				String name = parts[1];
				int status = Integer.valueOf(parts[2]);
				int points = Integer.valueOf(parts[3]);
				return new FriendEntry(this, friendId, name, status, points);
			}
		} catch (Exception e) {
			lastError = HttpClient.getErrorMessage();
			lastErrorCode = HttpClient.getErrorCode();
			lastErrorDetail = HttpClient.getErrorDetail();
			throw e;
		}
		return null;
	}

	/**
	 * Local records of seen friends with the points last credited; persisted in blob 0 and used by
	 * syncFriends to compute gains.
	 */
	private Vector records = new Vector();

	private static final String FIELD_DELIMITER = "|";
	
	/**
	 * Posts friendId to the apply URL and returns 0 on success; as in fetchNameInfo, a -300
	 * failure also notifies the game.
	 */
	public final int sendInvite(String friendId) throws Exception {
		if (game.isBlocked()) 
			throw new Exception();
		if (!game.isNetworkEnabled()) 
			throw new Exception();
		if (!hasUserCode()) 
			throw new Exception();
		String id = game.getUserId();
		try {
			String ver = Game.param("&ver=", String.valueOf(REQUEST_KEY_COUNT_100_GET_22_13));
			String userId = Game.param("&userid=", id);
			String friendIdStr = Game.param("&friendid=", friendId);
			String[] keyAndSalt = Game.getKeyPair(REQUEST_KEY);
			String key = Game.param("&key=", String.valueOf(keyAndSalt[0]));
			HttpClient.request(AppConfig.friendApplyUrl + ver + userId +  
				friendIdStr + key, keyAndSalt[1].getBytes(), true);
			return 0;
		} catch (Exception e) {
			if(HttpClient.getErrorCode() == -300) {
				game.onServerError();
			}
			lastError = HttpClient.getErrorMessage();
			lastErrorCode = HttpClient.getErrorCode();
			lastErrorDetail = HttpClient.getErrorDetail();
			throw e;
		}
	}
	
	/**
	 * Searches by the trimmed name, sent as the friendid parameter, and parses the one-line
	 * id|name|status|points reply; a null or empty body returns null.
	 */
	public final FriendEntry findFriend(String name) throws Exception {
		if (game.isBlocked()) 
			throw new Exception();
		if (!game.isNetworkEnabled()) 
			throw new Exception();
		if (!hasUserCode()) 
			throw new Exception();
		String id = game.getUserId();
		try {
			String ver = Game.param("&ver=", String.valueOf(REQUEST_KEY_COUNT_100_GET_22_13));
			String userId = Game.param("&userid=", id);
			String friendIdStr = Game.param("&friendid=", name.trim());
			String[] keyAndSalt = Game.getKeyPair(REQUEST_KEY);
			String key = Game.param("&key=", String.valueOf(keyAndSalt[0]));
			byte[] sendData = HttpClient.request(AppConfig.friendSearchUrl + ver + userId +  
				friendIdStr + key, keyAndSalt[1].getBytes(), true);
			if (sendData != null && sendData.length > 0) {
				String resultList = new String(sendData);
				String[] parts = StringUtil.split(resultList, "|");
				String friendId = parts[0];
				String friendName = parts[1];
				int status = Integer.valueOf(parts[2]);
				int points = Integer.valueOf(parts[3]);
				return new FriendEntry(this, friendId, friendName, status, points);
			}
		} catch (Exception e) {
			lastError = HttpClient.getErrorMessage();
			lastErrorCode = HttpClient.getErrorCode();
			lastErrorDetail = HttpClient.getErrorDetail();
			throw e;
		}
		return null;
	}
	
	/**
	 * True when texts[0] is non-empty; store must already be loaded or initialised, or this
	 * throws.
	 */
	public final boolean hasUserCode() {
		return store.texts[0].length() > 0;
	}
	
	/**
	 * Divides values[3] by 40 and caps the result at 20: 500 gives 12, while 1000 gives 25 and is
	 * capped to 20.
	 */
	public final int getLevel() {
		int count = 0;
		int level = store.values[3] / 40;
		if (level <= 20) {
			count = level;
		} else {
			count = 20;
		}
		return count;
	}
	
	/**
	 * Stores the random lookup in session and reports whether one was found; any failure clears
	 * session and returns false instead of throwing.
	 */
	public final boolean searchFriend() {
	   try {
		   session = fetchFriendInfo();
		   return session != null;
	   } catch (Exception e) {
		   session = null;
		   return false;
	   }
	}
	
	public final FriendEntry getSearchResult() {
		return session;
	}
	
	public final boolean hasSearchResult() {
		return session != null;
	}
	
	/**
	 * True after a syncFriends pass saw a server entry with no local record; cleared at the start
	 * of each pass.
	 */
	public final boolean isDirty() {
		return notify;
	}
	
	/**
	 * Clears only the two flags; the lists, store and session are kept.
	 */
	public final void reset() {
		loading = false;
		ready = false;
	}

	public final String fetchCode() throws Exception {
		return getUserCode(true);
	}
	
	/**
	 * Saves before updating the game's copy, so if save throws, store holds the new code while the
	 * game keeps its previous one.
	 */
	public final void setUserCode(String userCode) throws Exception {
		store.texts[0] = userCode;
		save();
		game.userCode = userCode;
	}

	/**
	 * Stores the name in texts[1] and persists it at once.
	 */
	public final void setName(String name) throws Exception {
		store.texts[1] = name;
		save();
	}
	
	/**
	 * Draws the invite panel for session, which must be non-null. The score is split into score /
	 * 60 and score % 60, joined by a tab, for the two placeholders, so 135 shows 2 and 15.
	 */
	public final int[] drawInviteView(Canvas c) {
		//draw frame
		c.setRgb(1, 200, 55);
		Game.drawBackground(c, 46, 16, 148, 51, 99, 84, 149, 159, 128, 186);
		c.setRgb(0, 255, 0);
		c.setOutlineRgb(92, 50, 104);
		c.drawRect(45.0F, 15.0F, 148.0F, 51.0F);
		
		//draw name of the found friend
		c.setColor(Canvas.rgb(255, 255, 255));
		c.drawString(StringUtil.format("<0>\u5148\u751f", session.name), 120.0F, 19.0F, 2);
		
		//draw hours and minutes of the found friend
		c.drawString(StringUtil.format("\u6e38\u620f <0>\u65f6<1>\u5206", session.score / 60 + "\t" + session.score % 60), 120.0F, 35.0F, 2);
		
		//draw start button
		c.setColor(Canvas.rgb(85, 50, 16));
		c.drawOutlinedString("\u7533\u8bf7\u4e00\u4e0b", 120.0F, 52.0F, Canvas.rgb(255, 246, 222), 2);
		
		// Sprite 1 is drawn twice with different last arguments and sprite 0 once, all using
		// screen.mode.
		screen.sprites[1].draw(c, 49.0F, 65.0F, screen.mode, 2);
		screen.sprites[1].draw(c, 174.0F, 65.0F, screen.mode, 1);
		screen.sprites[0].draw(c, 87.0F, 4.0F, screen.mode, 0);
        
		// Four fixed ints; the first two equal the drawn frame's origin (45, 15).
		return new int[]{45, 15, 150, 53};
	}
    
}

/*
 * Persists per-user tokens and user info in cloud-synced shared preferences. Each value's key is a
 * fixed name with a user sequence id appended, as in "access-token3". The "users" key holds the
 * live ids as a sorted comma-separated list. getNewUserSequenceId allocates and registers an id,
 * the store methods write under it, and the remove methods drop it with its keys. Subclasses map
 * an id to a platform user id through getUserId.
 */
package dorrarix.photos.base;

import android.content.Context;

import dorrarix.cloudprefs.CloudSharedPreferences;
import dorrarix.util.CloudSharedPrefDataStore;
import dorrarix.util.SharedPrefDataStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class PhotoAPIDataStore {
    protected static final String TOKEN_EXPIRY = "token-expiry";
    protected static final String TOKEN_SECRET = "token-secret";
    protected static final String ACCESS_TOKEN = "access-token";
    protected static final String USERS_IDS = "users";
    protected static final String USER_INFO = "user-info";
    protected static final String SEPERATOR = ",";
    protected static final String DEFAULT_VALUE = "";
    
    protected SharedPrefDataStore mDataStore;

    public PhotoAPIDataStore(Context context, String mPrefFileName) {
        mDataStore = new CloudSharedPrefDataStore(context, mPrefFileName);
    }

    public PhotoAPIDataStore(Context context, String mPrefFileName, CloudSharedPreferences.SyncListener syncListener) {
        mDataStore = new CloudSharedPrefDataStore(context, mPrefFileName, syncListener);
    }
    
    /**
     * With no stored ids, it writes this id alone. Otherwise it appends, sorts and rewrites the
     * list. Duplicates are kept: adding 2 to [1, 2] stores "1,2,2".
     */
    protected void addUserSequenceId(Integer userSeqId) {
        List<Integer> ids = getUserSequenceIds();
        if (ids == null) {
            mDataStore.putString(USERS_IDS, userSeqId.toString());
        } else {
            ids.add(userSeqId);
            Collections.sort(ids);
            mDataStore.putString(USERS_IDS, getCSVFromList(ids));
        }
    }

    /**
     * ("access-token", 3) gives "access-token3"; a null id gives the bare key "access-token".
     */
    protected String appendUserSeqId(String key, Integer userSequenceId) {
        return key + (userSequenceId != null ? userSequenceId.toString() : "");
    }

    /**
     * A non-numeric entry makes Integer.valueOf throw NumberFormatException, which propagates
     * through getUserSequenceIds.
     */
    protected List<Integer> convertToIntegerList(String[] ids) {
        List<Integer> idList = new ArrayList<Integer>();
        for (String id : ids) {
            idList.add(Integer.valueOf(id));
        }
        return idList;
    }

    /**
     * Returns "" when nothing is stored for this id.
     */
    public String getAccessToken(Integer userSequenceId) {
        return mDataStore.getString(appendUserSeqId(ACCESS_TOKEN, userSequenceId), DEFAULT_VALUE);
    }

    /**
     * [1, 3, 4] gives "1,3,4"; a null or empty list gives "", which getUserSequenceIds reads back
     * as null.
     */
    protected String getCSVFromList(List<Integer> Ids) {
        StringBuilder csv = new StringBuilder();
        
        if (Ids != null && Ids.size() > 0) {
            int lastIndex = Ids.size() - 1;
            for(int index = 0; index < Ids.size(); index++) {
                csv.append(Ids.get(index).toString());
                 if (index != lastIndex) {
                     csv.append(SEPERATOR);
                 }
            }
        }
        
        return csv.toString();
     }

    /**
     * Stored [1, 2, 4] yields 3, [1, 2, 3] yields 4, and no stored ids yields 1. The new id is
     * registered before returning, so each call uses up one id.
     */
    public int getNewUserSequenceId() {
        int newUserSeqId = 0;
        int index=1;
        
        List<Integer> userSeqIds = getUserSequenceIds();
        if (userSeqIds != null) {
            // first gap in the sorted ids, else the next id after the last one
            for (index=1; index<=userSeqIds.size(); index++) {
                if(index != userSeqIds.get(index-1)) {
                    newUserSeqId = index;
                    break;
                }
            }
            
            if (newUserSeqId==0) {
                newUserSeqId = userSeqIds.size()+1;
            }
        }
        
        if (newUserSeqId == 0) {
            newUserSeqId++;
        }
        addUserSequenceId(newUserSeqId);

        return newUserSeqId;
    }
    
    /**
     * Returns 0 when no expiry was stored.
     */
    public Long getTokenExpiryInMilliSecs(Integer userSequenceId) {
        return mDataStore.getLong(appendUserSeqId(TOKEN_EXPIRY, userSequenceId), 0);
    }
    
    public String getTokenSecret(Integer userSequenceId) {
        return mDataStore.getString(appendUserSeqId(TOKEN_SECRET, userSequenceId), DEFAULT_VALUE);
    }
    
    public abstract String getUserId(Integer userSequenceId);
    
    /**
     * Returns null, not an empty list, when no ids are stored. Sorting keeps the gap search in
     * getNewUserSequenceId correct.
     */
    public List<Integer> getUserSequenceIds() {
        List<Integer> idList = null;
        String ids = mDataStore.getString(USERS_IDS, "");

        if (ids.length() > 0) {
            idList = convertToIntegerList(ids.split(SEPERATOR));
            Collections.sort(idList);
        }

        return idList;
    }

    /**
     * Only the first sequence id whose getUserId equals userId is removed. A null userId, or no
     * match, changes nothing.
     */
    public void removeUser(String userId) {
        List<Integer> userSeqIds = getUserSequenceIds();
        Integer foundSeqId = null;
        if (userId != null && userSeqIds != null) {
            for (Integer userSequenceId: userSeqIds) {
                if (userId.equals(getUserId(userSequenceId))) {
                    foundSeqId = userSequenceId;
                    break;
                }
            }
        }
        
        if (foundSeqId != null) {
            removeUserSequenceId(foundSeqId);
        }
    }

    /**
     * Because the argument is an Integer, List.remove(Object) removes the value, not the element
     * at that index. The four per-id keys are deleted even if the id was not in the list.
     */
    public void removeUserSequenceId(Integer userSequenceId) {
        List<Integer> userSequenceIds = getUserSequenceIds();
        if (userSequenceIds != null) {
            userSequenceIds.remove(userSequenceId);
            mDataStore.putString(USERS_IDS, getCSVFromList(userSequenceIds));
        }
        mDataStore.remove(appendUserSeqId(ACCESS_TOKEN, userSequenceId));
        mDataStore.remove(appendUserSeqId(TOKEN_EXPIRY, userSequenceId));
        mDataStore.remove(appendUserSeqId(TOKEN_SECRET, userSequenceId));
        mDataStore.remove(appendUserSeqId(USER_INFO, userSequenceId));
    }

    public void storeAccessToken(Integer userSeqId, String accessToken) {
        mDataStore.putString(appendUserSeqId(ACCESS_TOKEN, userSeqId), accessToken);
    }

    public void storeAccessToken(Integer userSeqId, String accessToken, Long tokenExpiryInMillisecs) {
        mDataStore.putString(appendUserSeqId(ACCESS_TOKEN, userSeqId), accessToken);
        mDataStore.putLong(appendUserSeqId(TOKEN_EXPIRY, userSeqId), tokenExpiryInMillisecs);
    }
    
    public void storeAccessToken(Integer userSequenceId, String accessToken, String accessTokenSecret) {
        mDataStore.putString(appendUserSeqId(ACCESS_TOKEN, userSequenceId), accessToken);
        mDataStore.putString(appendUserSeqId(TOKEN_SECRET, userSequenceId), accessTokenSecret);
    }

    /**
     * Stores userInfo.toString(), so the saved format is whatever PhotoAPIUser's toString
     * produces.
     */
    public void storeUserInfo(Integer userSeqId, PhotoAPIUser userInfo) {
        mDataStore.putString(appendUserSeqId(USER_INFO, userSeqId), userInfo.toString());
    }

    /**
     * The cast holds because both constructors create a CloudSharedPrefDataStore.
     */
    public void sync() {
        ((CloudSharedPrefDataStore) mDataStore).sync();
    }
}

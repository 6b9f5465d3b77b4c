/*
 * Keeps the local contact table in step with the server and answers contact queries for the
 * signed-in user. Both sync methods read the last sync time stored for the current user, send it
 * to the server, write the changes into the Contact table, and store the time the server returns
 * so the next call fetches only later changes. syncContacts upserts contact records, and
 * syncAvatars then pages through avatar changes until the server reports completion.
 * clearLocalContacts empties the table and resets both stored times, so the next sync starts from
 * scratch. A single RestClient is reused and receives the current user's token before each
 * request.
 */
package cn.com.garrolix.contact;

import android.content.Context;
import android.util.Base64;

import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.configuration.ConfigurationManager;
import cn.com.garrolix.corelib.rest.ApiNotFoundException;
import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.StringUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactManager {

    private static final String CONTACT_SYNC_TIME_KEY = "config.contact.sync.time";
    private static final String CONTACT_AVATAR_SYNC_TIME_KEY = "config.contact.avatar.sync.time";

    private Context mContext;
    private RestClient mRestClient;
    /**
     * Bound to the user signed in at each sync or clear, so sync times are kept per user even when
     * another user signs in later.
     */
    ConfigurationManager mConfigurationManager;

    /**
     * One manager is created per Context and kept in this map for later calls with the same
     * Context.
     */
    private static final HashMap<Context, ContactManager> sContactManagers = new HashMap<Context, ContactManager>();

    private ContactManager(Context context) {
        this.mContext = context;
    }

    /**
     * Synchronized so that two threads asking for the same Context cannot each create a manager.
     */
    public static synchronized ContactManager getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (sContactManagers.get(context) == null) {
            sContactManagers.put(context, new ContactManager(context));
        }
        return sContactManagers.get(context);
    }

    /**
     * Returns false when the server gave no response, and true when it sent at least one contact,
     * even if every one was skipped as invalid.
     */
    public boolean syncContacts() throws IOException {
        mConfigurationManager = new ConfigurationManager(mContext, CurrentUser.getInstance().getId());
        String lastSyncTime = mConfigurationManager.getString(CONTACT_SYNC_TIME_KEY, "");
        ContactSyncModel contactSyncModel = getSyncContacts(lastSyncTime);
        if (contactSyncModel == null) {
            return false;
        }

        boolean updated = false;
        if (contactSyncModel.getContacts() != null && contactSyncModel.getContacts().length > 0) {
            String currentUserId = CurrentUser.getInstance().getId();
            for (Contact webContact : contactSyncModel.getContacts()) {
                String contactId = webContact.getContactId();
                // Entries without an id, name or PinYin are skipped, because the id keys the
                // upsert and PinYin supplies the group letter and sort order.
                if (StringUtils.isNullOrEmpty(contactId) || StringUtils.isNullOrEmpty(webContact.getName())
                        || StringUtils.isNullOrEmpty(webContact.getPinYin())) {
                    continue;
                }
                Contact localContact = Contact.getContactById(currentUserId, contactId);
                if (localContact == null) {
                    localContact = new Contact();
                    localContact.setId(contactId);
                    localContact.setBelongUserId(currentUserId);
                }

                // Normalised the same way as getContactByCode's input, so a code "AB\cd" is stored
                // as "ab+cd" and found by either spelling.
                localContact.setCode(webContact.getCode() == null ? null : webContact.getCode().replace("\\", "+").toLowerCase());
                localContact.setName(webContact.getName());
                localContact.setPosition(webContact.getPosition());
                localContact.setBusinessName(webContact.getBusinessName());
                localContact.setEmailAddress(webContact.getEmailAddress());
                // The group letter is derived here from PinYin, for example "li si" gives "L"; the
                // non-empty check above keeps substring from failing.
                localContact.setGroupName(webContact.getPinYin().substring(0, 1).toUpperCase());
                localContact.setIsDisabled(webContact.isDisabled());
                localContact.setPinYin(webContact.getPinYin());
                localContact.setTelephone(webContact.getTelephone());
                localContact.save();
            }
            updated = true;
        }

        // The new sync time is stored even when no contacts came back, so the next request starts
        // from the server's latest time.
        mConfigurationManager.putString(CONTACT_SYNC_TIME_KEY, contactSyncModel.getSyncTime());

        return updated;
    }

    public boolean syncAvatars() throws IOException {
        // 增量同步联系人头像信息
        mConfigurationManager = new ConfigurationManager(mContext, CurrentUser.getInstance().getId());
        boolean completed = false;
        boolean updated = false;
        ContactAvatarSyncModel avatarSyncModel = null;
        // Each pass asks for changes since the last stored time and stores the new time right
        // after applying them. This way every page continues from the previous one, and an
        // IOException midway keeps the progress already saved. A missing endpoint ends the loop.
        while (!completed) {
            String lastSyncTime = mConfigurationManager.getString(CONTACT_AVATAR_SYNC_TIME_KEY, "");
            avatarSyncModel = getSyncAvatars(lastSyncTime);
            if (avatarSyncModel == null) {
                break;
            }
            if (avatarSyncModel.getAvatars() != null && avatarSyncModel.getAvatars().length > 0) {
                for (ContactAvatarModel avatar : avatarSyncModel.getAvatars()) {
                    updateContactAvatar(avatar.getId(), avatar.getAvatar());
                }
                updated = true;
            }
            completed = avatarSyncModel.getCompleted();
            // Stored after the page is applied, so a failure while applying it leaves the old time
            // in place and the page is fetched again.
            mConfigurationManager.putString(CONTACT_AVATAR_SYNC_TIME_KEY, avatarSyncModel.getSyncTime());
        }

        return updated;
    }

    public String getContactBroadcastAction () {
        return "action.notify.contact.update";
    }

    public Contact getContactByCode(String code) {
        if (StringUtils.isNullOrEmpty(code)) {
            return null;
        }
        String currentUserId = CurrentUser.getInstance().getId();
        // Applies the same backslash-to-plus and lowercase conversion as sync, so the query
        // compares like with like.
        String lowercaseCode = code.replace("\\", "+").toLowerCase();
        return new Select().from(Contact.class)
                .where("BelongUserId=? and Code=?", currentUserId, lowercaseCode)
                .executeSingle();
    }

    private ContactSyncModel getSyncContacts(String lastSyncTime) throws IOException {
        String url = null;
        try {
            // UTF-8 is a charset every Java platform must support, so the empty catch is not
            // reached in practice.
            url = AppUtils.getServerUrl(mContext) + "api/contact/basic?lastUpdateTime="
                    + URLEncoder.encode(lastSyncTime, "UTF-8");
        } catch (UnsupportedEncodingException e) { }
        return getRestClient().getObjectSync(url, ContactSyncModel.class);
    }

    private ContactAvatarSyncModel getSyncAvatars(String lastSyncTime) throws IOException {
        String url = null;
        try {
            url = AppUtils.getServerUrl(mContext) + "api/contact/avatars?lastSyncTime="
                    + URLEncoder.encode(lastSyncTime, "UTF-8");
        } catch (UnsupportedEncodingException e) { }
        RestClient client = getRestClient();
        try {
            return client.getObjectSync(url, ContactAvatarSyncModel.class);
        } catch (ApiNotFoundException e) {
            return null;
        }
    }

    /**
     * An empty avatar clears the stored image with a direct update. Otherwise the Base64 text is
     * decoded and saved only when the contact already exists locally, so avatars for unknown
     * contacts are dropped.
     */
    private void updateContactAvatar(String id, String avatar) {
        String currentUserId = CurrentUser.getInstance().getId();
        if (StringUtils.isNullOrEmpty(avatar)) {
            new Update(Contact.class)
                    .set("Avatar=null")
                    .where("BelongUserId=? and Id=?", currentUserId, id)
                    .execute();
        } else {
            byte[] avatarData = Base64.decode(avatar, Base64.DEFAULT);
            Contact contact = Contact.getContactById(currentUserId, id);
            if (contact != null) {
                contact.setAvatar(avatarData);
                contact.save();
            }
        }
    }

    public List<Contact> getAllContacts() {
        String currentUserId = CurrentUser.getInstance().getId();
        List<Contact> contacts = new Select().from(Contact.class)
                .where("BelongUserId=? and Id<>?", currentUserId, currentUserId)
                .orderBy("PinYin").execute();
        return contacts == null ? new ArrayList<Contact>() : contacts;
    }

    public void clearLocalContacts() {
        mConfigurationManager = new ConfigurationManager(mContext, CurrentUser.getInstance().getId());
        ActiveAndroid.beginTransaction();
        try {
            // The delete has no condition, so contacts of every user are removed, while only the
            // current user's sync times are reset.
            new Delete().from(Contact.class).execute();
            mConfigurationManager.putString(CONTACT_SYNC_TIME_KEY, "");
            mConfigurationManager.putString(CONTACT_AVATAR_SYNC_TIME_KEY, "");
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    private RestClient getRestClient() {
        if (mRestClient == null) {
            mRestClient = new RestClient(mContext);
        }
        // The token is set again on each call so the reused client carries the token of whoever is
        // signed in now.
        if (!StringUtils.isNullOrEmpty(CurrentUser.getInstance().getToken())) {
            mRestClient.setToken(CurrentUser.getInstance().getToken());
        }
        return mRestClient;
    }
}

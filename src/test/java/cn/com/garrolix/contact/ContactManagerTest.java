/*
 * Robolectric tests for contact sync, run against a StandInServer rule that stands in for the
 * server's contact and avatar data. Each test signs in, syncs through the singleton
 * ContactManager, then edits server records through serverContact and syncs again to check that
 * only changed records are applied. Results are read back from local storage with
 * Contact.getContactById and from ContactManager lookups. Other tests cover ContactAdapter's
 * sections and filter, and a server URL with no contact API.
 */
package cn.com.garrolix.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.com.garrolix.corelib.rest.ApiNotFoundException;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.testing.StandInServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactManagerTest {
    @Rule
    public StandInServer standIn = new StandInServer();

    private final Application app = RuntimeEnvironment.getApplication();
    private ContactManager manager;

    @Before
    public void setUp() {
        standIn.login("zhangsan");
        // A shared instance; which contacts it syncs depends on the user signed in at the time of
        // the call.
        manager = ContactManager.getInstance(app);
    }

    private Map<String, Object> serverContact(String id) {
        return standIn.server.find("contacts", "Id", id);
    }

    private List<String> names(List<Contact> contacts) {
        List<String> names = new ArrayList<String>();
        for (Contact contact : contacts) {
            names.add(contact.getName());
        }
        return names;
    }

    @Test
    public void syncContactsStoresThemAndThenOnlyWhatChanged() throws Exception {
        // true because the first sync brings data in.
        assertTrue(manager.syncContacts());
        // Own record and the one without pinyin are left out; sorted by pinyin.
        assertEquals(List.of("李娜", "刘洋", "王芳", "赵敏"), names(manager.getAllContacts()));
        // Stored fields are checked on one contact: its code, the first-letter group W and the
        // disabled flag.
        Contact wang = Contact.getContactById("u1001", "c2003");
        assertEquals("corp+wangfang", wang.getCode());
        assertEquals("W", wang.getGroupName());
        assertTrue(wang.isDisabled());

        // A local rename that the next sync must leave alone, since only the other record is
        // changed on the server.
        Contact liu = Contact.getContactById("u1001", "c2002");
        liu.setName("本地改名");
        liu.save();
        serverContact("c2003").put("Name", "王芳芳");
        serverContact("c2003").put("UpdateTime", "2024-06-01 12:00:00");
        standIn.server.save();

        // Only the server-edited record is rewritten; the local rename survives and the count
        // stays at four.
        assertTrue(manager.syncContacts());
        assertEquals("王芳芳", Contact.getContactById("u1001", "c2003").getName());
        assertEquals("本地改名", Contact.getContactById("u1001", "c2002").getName());
        assertEquals(4, manager.getAllContacts().size());
        // A sync with nothing new returns false.
        assertFalse(manager.syncContacts());
    }

    @Test
    public void anotherUserSigningInSyncsTheirOwnContacts() throws Exception {
        manager.syncContacts();
        // After a different user signs in, the sync brings that user's five contacts.
        standIn.login("wangwu");
        assertTrue(manager.syncContacts());
        assertEquals(5, manager.getAllContacts().size());
    }

    @Test
    public void aContactWithoutACodeIsStillStored() throws Exception {
        // With the Code field removed, the contact is still stored and its code is null.
        serverContact("c2001").remove("Code");
        assertTrue(manager.syncContacts());
        assertEquals(4, manager.getAllContacts().size());
        assertNull(Contact.getContactById("u1001", "c2001").getCode());
    }

    @Test
    public void syncAvatarsFillsThemPageByPageAndClearsRemovedOnes() throws Exception {
        manager.syncContacts();
        // Avatars come as Base64 from the server and are stored decoded; the contact without one
        // stays null.
        assertTrue(manager.syncAvatars());
        for (String id : new String[] {"c2001", "c2002", "c2004"}) {
            assertArrayEquals(Base64.decode((String) serverContact(id).get("Avatar"), Base64.DEFAULT),
                    Contact.getContactById("u1001", id).getAvatar());
        }
        assertNull(Contact.getContactById("u1001", "c2003").getAvatar());

        // An empty avatar with a newer AvatarTime clears the stored one, while another contact's
        // avatar is kept.
        serverContact("c2001").put("Avatar", "");
        serverContact("c2001").put("AvatarTime", "2024-06-01 12:00:00");
        assertTrue(manager.syncAvatars());
        assertNull(Contact.getContactById("u1001", "c2001").getAvatar());
        assertNotNull(Contact.getContactById("u1001", "c2002").getAvatar());
    }

    @Test
    public void getContactByCodeAndClearLocalContacts() throws Exception {
        manager.syncContacts();
        // Matches a code given in upper case with a backslash, while stored codes are lower case
        // with '+', as corp+wangfang above; an empty code gives null.
        assertEquals("李娜", manager.getContactByCode("CORP\\LiNa").getName());
        assertNull(manager.getContactByCode(""));

        manager.clearLocalContacts();
        assertTrue(manager.getAllContacts().isEmpty());
        assertNull(manager.getContactByCode("corp+lina"));
        // The sync times were reset, so everything comes again.
        assertTrue(manager.syncContacts());
        assertEquals(4, manager.getAllContacts().size());
    }

    @Test
    public void adapterShowsSectionsAndFilters() throws Exception {
        manager.syncContacts();
        ContactAdapter adapter = new ContactAdapter(app, manager.getAllContacts());
        // Sorted rows are L, L, W, Z, so section 2 ("W") starts at position 2 and position 1 lies
        // in section 1 ("L"); "#" comes first.
        assertArrayEquals(new Object[] {"#", "L", "W", "Z"}, adapter.getSections());
        assertEquals(2, adapter.getPositionForSection(2));
        assertEquals(1, adapter.getSectionForPosition(1));

        FrameLayout parent = new FrameLayout(app);
        View first = adapter.getView(0, null, parent);
        View second = adapter.getView(1, null, parent);
        // The section header shows only on a section's first row; row 1 is also in L, so its
        // header is hidden.
        assertEquals(View.VISIBLE, first.findViewById(R.id.layout_section_container).getVisibility());
        assertEquals("L", ((TextView) first.findViewById(R.id.txt_section_name)).getText().toString());
        assertEquals(View.GONE, second.findViewById(R.id.layout_section_container).getVisibility());
        assertEquals("客服二部-", ((TextView) second.findViewById(R.id.txt_memo)).getText().toString());

        // Filtering matches pinyin initials ("ly", "wf"), a single initial ("l" gives both L
        // contacts), or the Chinese character itself; an empty query restores all four.
        filter(adapter, "ly");
        assertEquals(List.of("刘洋"), names(contactsOf(adapter)));
        filter(adapter, "wf");
        assertEquals(List.of("王芳"), names(contactsOf(adapter)));
        filter(adapter, "l");
        assertEquals(List.of("李娜", "刘洋"), names(contactsOf(adapter)));
        filter(adapter, "");
        assertEquals(4, adapter.getCount());
        filter(adapter, "赵");
        assertEquals(List.of("赵敏"), names(contactsOf(adapter)));
    }

    @Test
    public void serverWithoutContactApi() throws Exception {
        // Points the client at a path with no API: syncAvatars reports false, while syncContacts
        // throws ApiNotFoundException.
        AppUtils.setServerUrl(app, standIn.server.baseUrl() + "none/");
        assertFalse(manager.syncAvatars());
        assertThrows(ApiNotFoundException.class, () -> manager.syncContacts());
    }

    /**
     * The filter finishes asynchronously and publishes through the main looper, so this idles it
     * up to 250 times with 20 ms sleeps (about 5 s) and fails if the listener never ran.
     */
    private static void filter(ContactAdapter adapter, String text) throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        adapter.getFilter().filter(text, count -> done.set(true));
        for (int i = 0; i < 250 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.get());
    }

    /**
     * Copies the adapter's current, possibly filtered, items in display order.
     */
    private static List<Contact> contactsOf(ContactAdapter adapter) {
        List<Contact> contacts = new ArrayList<Contact>();
        for (int i = 0; i < adapter.getCount(); i++) {
            contacts.add((Contact) adapter.getItem(i));
        }
        return contacts;
    }
}

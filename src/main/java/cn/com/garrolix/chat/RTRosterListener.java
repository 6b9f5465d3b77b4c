/*
 * Relays Smack roster changes to the contact manager's listener. Added addresses are looked up in
 * the roster given at construction, filtered by subscription type and turned into RTContact
 * objects. Deleted addresses are forwarded unchanged, while updates and presence changes are
 * ignored.
 */
package cn.com.garrolix.chat;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

class RTRosterListener implements RosterListener {
    private static final String TAG = "Roster";
    private RTContactManager contactManager;
    private Roster roster;


    public RTRosterListener(RTContactManager contactManager, Roster roster) {
        this.contactManager = contactManager;
        this.roster = roster;
    }

    @Override
    public void entriesAdded(Collection<String> addresses) {
        // The list goes to the listener even when empty, for example when every added entry has a
        // "to" or "none" subscription.
        ArrayList<RTContact> added = new ArrayList<RTContact>();
        for (String eid : addresses) {
            RosterEntry entry = roster.getEntry(eid);
            // only entries with a "both" or "from" subscription are reported
            if (entry.getType() != RosterPacket.ItemType.both && entry.getType() != RosterPacket.ItemType.from) {
                continue;
            }
            // The contact is keyed by the username part of the eid. The avatar comes from the
            // RTContactManager singleton, not from the contactManager field.
            String username = RTContactManager.getUserNameFromEid(eid);
            byte[] avatar = RTContactManager.getInstance().getRosterAvatar(username);

            RTContact rtContact = new RTContact(username);
            // When the roster item has no name, the nick falls back to the entry's user JID.
            rtContact.setNick(entry.getName() != null ? entry.getName() : entry.getUser());
            rtContact.setAvatar(avatar);
            added.add(rtContact);
        }

        if (contactManager.contactListener != null) {
            contactManager.contactListener.onContactAdded(added);
        }

    }

    @Override
    public void entriesDeleted(Collection<String> addresses) {
        if (contactManager.contactListener != null) {
            // Deleted addresses are passed as the raw roster addresses, whereas added contacts
            // carry usernames taken from them.
            contactManager.contactListener.onContactDeleted(addresses);
        }
    }

    @Override
    public void entriesUpdated(Collection<String> addresses) {
    }

    @Override
    public void presenceChanged(Presence presence) {
    }
}

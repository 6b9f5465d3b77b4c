/*
 * Backs a contact list view with alphabetical section headers, a section index for fast scrolling,
 * and a text filter. getView draws each row from the current list, showing a header only where the
 * group letter changes from the row above. getSections walks the same list to rebuild the section
 * maps that the two index lookups read, so it must run before those lookups. The filter keeps the
 * first list it sees as the original source and publishes each result as the new current list.
 * That list is then what getView, getCount and getSections use.
 */
package cn.com.garrolix.contact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.com.garrolix.corelib.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends BaseAdapter implements SectionIndexer, Filterable {

    private LayoutInflater mInflater;
    private Context mContext;
    private List<Contact> mContacts;
    // 联系人原始数据源
    private List<Contact> mOriginalValues;

    /**
     * Caches the row's child views in the view tag so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        LinearLayout layoutSectionContainer;
        TextView txtSection;
        TextView txtName;
        TextView txtMemo;
        ImageView imgAvatar;
        LinearLayout layoutCall;
    }

    public ContactAdapter(Context context, List<Contact> contacts) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        // The caller's list is kept by reference, not copied, until a filter result replaces it.
        this.mContacts = contacts;
    }

    @Override
    public int getCount() {
        return mContacts == null ? 0 : mContacts.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when there is no list; getView relies on this when it checks the previous
        // row.
        return mContacts == null ? null : mContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.fragment_contact_item, parent, false);
        }
        // A recycled row already carries its holder, so the holder is only built for newly
        // inflated rows.
        viewHolder = (ViewHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.layoutSectionContainer = convertView.findViewById(R.id.layout_section_container);
            viewHolder.txtSection = convertView.findViewById(R.id.txt_section_name);
            viewHolder.txtName = convertView.findViewById(R.id.txt_name);
            viewHolder.txtMemo = convertView.findViewById(R.id.txt_memo);
            viewHolder.imgAvatar = convertView.findViewById(R.id.img_avatar);
            viewHolder.layoutCall = convertView.findViewById(R.id.layout_call);
            convertView.setTag(viewHolder);
        }

        final Contact contact = this.mContacts.get(position);
        if (contact == null) {
            return convertView;
        }
        viewHolder.txtSection.setText(contact.getGroupName());
        viewHolder.txtName.setText(contact.getName());

        String businessName = StringUtils.isNullOrEmpty(contact.getBusinessName())
                ? "" : contact.getBusinessName();
        String jobPosition = StringUtils.isNullOrEmpty(contact.getPosition())
                ? "" : contact.getPosition();
        // Missing parts become empty strings, so a contact with no business and position "Manager"
        // shows "-Manager".
        viewHolder.txtMemo.setText(businessName + "-" + jobPosition);

        // 拨打电话
        // 隐藏拨打电话按钮
        viewHolder.layoutCall.setVisibility(View.GONE);
        // The listener is attached even though the button is hidden; if shown, it asks for
        // confirmation before sending an ACTION_CALL intent for the contact's telephone number.
        viewHolder.layoutCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(mContext)
                    .setTitle("提示")
                    .setMessage("确定拨打" + contact.getTelephone())
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String tel = "tel:" + contact.getTelephone();
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(tel));
                            mContext.startActivity(intent);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .create()
                    .show();
            }
        });

        byte[] avatarData = contact.getAvatar();
        // Both a null and a zero-length avatar fall back to the default drawable, because decoding
        // an empty array gives no bitmap.
        if (avatarData == null || avatarData.length == 0) {
            viewHolder.imgAvatar.setImageResource(R.drawable.default_avatar);
        } else {
            viewHolder.imgAvatar.setImageBitmap(BitmapFactory.decodeByteArray(avatarData, 0, avatarData.length));
        }
        // The first row always shows its header. Any other row shows one only when its group
        // letter differs from the previous row's, so with groups A, A, B the headers appear on
        // rows 0 and 2.
        if (position == 0) {
            viewHolder.layoutSectionContainer.setVisibility(View.VISIBLE);
        } else {
            Contact preContact = (Contact) getItem(position - 1);
            if (preContact != null && preContact.getGroupName().equals(contact.getGroupName())) {
                viewHolder.layoutSectionContainer.setVisibility(View.GONE);
            } else {
                viewHolder.layoutSectionContainer.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    /**
     * Filled only by getSections: the first maps a section index to its first row, the second maps
     * a row to its section.
     */
    private SparseIntArray mPositionOfSection, mSectionOfPosition;

    @Override
    public int getPositionForSection(int section) {
        return mPositionOfSection.get(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return mSectionOfPosition.get(position);
    }

    @Override
    public Object[] getSections() {
        // Both maps are rebuilt from the current list on each call. Starting from the "#" section,
        // groups A, A, B give sections ["#", "A", "B"], positions {0:0, 1:0, 2:2} and row sections
        // {0:1, 1:1, 2:2}.
        this.mPositionOfSection = new SparseIntArray();
        this.mSectionOfPosition = new SparseIntArray();
        int count = getCount();
        List<String> list = new ArrayList<String>();
        list.add("#");
        mPositionOfSection.put(0, 0);
        mSectionOfPosition.put(0, 0);
        for (int i = 0; i < count; i++) {
            String letter = ((Contact) getItem(i)).getGroupName();
            int section = list.size() - 1;
            // A new section is opened only when the group differs from the last one added, which
            // assumes rows with the same group are adjacent, as the PinYin ordering provides.
            if (list.get(section) != null && !list.get(section).equals(letter)) {
                list.add(letter);
                section++;
                mPositionOfSection.put(section, i);
            }
            mSectionOfPosition.put(i, section);
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * The previous non-empty query; it decides whether the next query starts from the full list or
     * the current results.
     */
    private String mFilterString = "";

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // The unfiltered list is captured on the first filter call only, so later queries
                // can always restart from the full set.
                if (mOriginalValues == null) {
                    mOriginalValues = new ArrayList<Contact>(mContacts);
                }
                // An empty query restores a copy of the full list.
                if (constraint == null || constraint.length() == 0) {
                    List<Contact> list = new ArrayList<Contact>(mOriginalValues);
                    results.values = list;
                    results.count = list.size();
                } else {
                    List<Contact> contacts;
                    // Only a query that extends the previous one narrows the current results; any
                    // other may match more contacts, so it restarts from the full list. Example:
                    // after "zh", typing "zha" filters the current list, while deleting back to "z"
                    // or typing "li" refilters everything.
                    if (!constraint.toString().startsWith(mFilterString)) {
                        contacts = new ArrayList<Contact>(mOriginalValues);
                    } else {
                        contacts = new ArrayList<Contact>(mContacts);
                    }
                    handleContacts(contacts, constraint);
                    // Recorded only for non-empty queries, so it becomes the prefix the next query
                    // is compared against.
                    mFilterString = constraint.toString();
                    results.values = contacts;
                    results.count = contacts.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the current list, so the row count, sections and any later narrowing
                // filter all work on these results.
                mContacts = (List<Contact>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Removes in place every contact that matches on none of three uppercased tests: the name
     * contains the query, the PinYin with spaces removed contains it, or the PinYin initials
     * contain it. For PinYin "zhang san", "ZHANGS" matches the joined form and "ZS" matches the
     * initials.
     */
    private void handleContacts(List<Contact> contacts, CharSequence constraint) {
        String constraintString = constraint.toString().toUpperCase();
        List<Contact> unmatched = new ArrayList<Contact>();
        for (Contact contact : contacts) {
            if (!contact.getName().toUpperCase().contains(constraintString)
                    && !contact.getPinYin().replaceAll(" ", "").toUpperCase().contains(constraintString)
                    && !initialsContain(contact.getPinYin().toUpperCase().split(" "), constraintString)) {
                unmatched.add(contact);
            }
        }
        // Removal is done in a second pass because removing during the for-each loop above would
        // fail with a concurrent modification.
        for (Contact contact : unmatched) {
            contacts.remove(contact);
        }
    }

    private boolean initialsContain(String[] syllables, String constraintString) {
        // Takes the first character of each non-empty syllable, so double spaces in PinYin add no
        // empty initials.
        StringBuffer letters = new StringBuffer();
        for (String s : syllables) {
            if (s.length() != 0) {
                letters.append(s.substring(0, 1));
            }
        }
        return letters.toString().contains(constraintString);
    }
}

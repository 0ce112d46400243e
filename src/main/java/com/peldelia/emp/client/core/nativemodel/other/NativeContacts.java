/*
 * Looks up one contact's data by contact id through a ContentResolver. Each getter runs its own
 * query on the Data table, filtered by contact id and one mimetype, and closes the cursor before
 * returning. Single-value fields take the first matching row. Phones and emails take every row,
 * ordered by row id.
 */
package com.peldelia.emp.client.core.nativemodel.other;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads one contact's fields from the contacts Data table, one lookup per field: the rows and
 * columns ContactsBridge.doSaveContact writes.
 */
public class NativeContacts {

    /**
     * The shared filter takes the contact id as text first and the mimetype second; the birthday
     * query appends a third argument.
     */
    private static final String SELECTION = ContactsContract.Data.CONTACT_ID + " = ? AND "
            + ContactsContract.Data.MIMETYPE + " = ?";

    private final ContentResolver resolver;

    public NativeContacts(ContentResolver resolver) {
        this.resolver = resolver;
    }

    /** The contact's numbers as phone0, phone1, ... in row order. */
    public Map<String, String> getPhoneOfContact(int contactId) {
        // phone_v2 and email_v2 are the mimetypes of the platform's Phone and Email data kinds,
        // whose data1 holds the number or the address.
        return getNumbered(contactId, "vnd.android.cursor.item/phone_v2", "phone");
    }

    /** The contact's addresses as email0, email1, ... in row order. */
    public Map<String, String> getEmailOfContact(int contactId) {
        return getNumbered(contactId, "vnd.android.cursor.item/email_v2", "email");
    }

    /** {first name, last name}: the name row's data2 and data3. */
    public String[] getFirstnameAndLastName(int contactId) {
        // For a name row, data2 is the given name and data3 the family name. A contact without a
        // name row gives {null, null}.
        return getColumns(contactId, "vnd.android.cursor.item/name",
                ContactsContract.Data.DATA2, ContactsContract.Data.DATA3);
    }

    /** The data1 of the contact's event row whose type is the birthday. */
    public String getBirthdayOfContact(int contactId) {
        // Event rows keep their type in data2, so matching it to TYPE_BIRTHDAY skips anniversaries
        // and other events. data1 is returned as the stored date text, or null when there is no
        // such row.
        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.DATA1},
                SELECTION + " AND " + ContactsContract.Data.DATA2 + " = ?",
                new String[]{String.valueOf(contactId), "vnd.android.cursor.item/contact_event",
                        String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)}, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** {company, department, job title}: the organization row's data1, data5 and data4. */
    public String[] getOrganizationOfContact(int contactId) {
        return getColumns(contactId, "vnd.android.cursor.item/organization",
                ContactsContract.Data.DATA1, ContactsContract.Data.DATA5, ContactsContract.Data.DATA4);
    }

    public String getNoteOfContact(int contactId) {
        // Only the first note row counts, and a contact with none gives null.
        return getColumns(contactId, "vnd.android.cursor.item/note", ContactsContract.Data.DATA1)[0];
    }

    public String getNicknameOfContact(int contactId) {
        return getColumns(contactId, "vnd.android.cursor.item/nickname", ContactsContract.Data.DATA1)[0];
    }

    /** The columns of the contact's first row of that mimetype; nulls when it has none. */
    private String[] getColumns(int contactId, String mimetype, String... columns) {
        // Sized to the columns asked for, so callers can index by position even when no row
        // matched.
        String[] values = new String[columns.length];
        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, columns, SELECTION,
                new String[]{String.valueOf(contactId), mimetype}, null);
        try {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < columns.length; i++) {
                    // Cursor columns follow the projection order, so index i holds columns[i].
                    values[i] = cursor.getString(i);
                }
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    /** Every data1 of that mimetype, keyed prefix0, prefix1, ... */
    private Map<String, String> getNumbered(int contactId, String mimetype, String prefix) {
        // Keys come from the current map size, so three rows give phone0, phone1 and phone2, and
        // no rows give an empty map. Sorting by _ID keeps the numbering the same from one call to
        // the next.
        HashMap<String, String> values = new HashMap<String, String>(1);
        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.DATA1}, SELECTION,
                new String[]{String.valueOf(contactId), mimetype}, ContactsContract.Data._ID);
        try {
            while (cursor.moveToNext()) {
                values.put(prefix + values.size(), cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return values;
    }
}

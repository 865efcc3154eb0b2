/*
 * Loads the device contacts into two in-memory maps: phone number to display name, and display
 * name to its home, mobile, work and other numbers. loadContacts must run before getContactName
 * returns anything. Each stored number is keyed under every form produced by
 * normalizePhoneNumbers, so a lookup succeeds only for an exact match with one of those forms.
 */
package app.lookup;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactLookup {
    private static final Logger logger = LoggerFactory.getLogger(ContactLookup.class);

    private Context context;
    private HashMap contactsByName;
    private HashMap nameByPhone;

    public ContactLookup(Context context) {
        this.context = context;
    }

    /**
     * Strips every non-digit, keeps the bare digits, then adds one prefixed variant. "+1 (555)
     * 123-4567" gives "15551234567" and "+15551234567". "555-123-4567" has 10 digits and gains
     * "+1". An 11-digit number without '+' gains "+86". Input with no digits yields an empty list.
     */
    public static List normalizePhoneNumbers(String number) {
        ArrayList list = new ArrayList();
        boolean starts_with_plus = number.startsWith("+");
        number = number.replaceAll("[^\\d]", "");
        if (number!=null && number.length()>0) {
            list.add(number);
            if (starts_with_plus) {
                list.add("+"+number);
            } else if (number.length() == 10) {
                list.add("+1"+number);
            } else if (number.length() == 11) {
                list.add("+86"+number);
            }
        }
        return list;
    }

    public String getContactName(String number) {
        if (nameByPhone==null)
            return null;
        // The lookup is exact, so the caller's number must already match one of the normalized
        // forms.
        if (nameByPhone.containsKey(number))
            return (String) nameByPhone.get(number);
        return null;
    }

    /**
     * Without contacts permission, or when reading the contacts fails, this keeps whatever maps
     * were loaded before.
     */
    public void loadContacts() {
        if (!SettingsHelper.hasContactsPermission(context))
            return;
        // A null projection asks the provider for all columns.
        String[] projection = null;

        // New maps are filled locally and swapped into the fields only after the whole read
        // succeeds, so readers never see a half-built map.
        HashMap contactsByName = new HashMap();
        HashMap nameByPhone = new HashMap();
        Cursor cur = null, pCur = null;
        try {
            cur = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, null, null, null);
            if (cur != null) {
                while (cur.moveToNext()) {
                    // Contacts whose HAS_PHONE_NUMBER value is zero are skipped without querying
                    // their phone rows.
                    if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) <= 0)
                        continue;
                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    // Runs one phone query per contact, filtered by that contact's id.
                    pCur = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = ?", new String[] { id }, null);
                    if (pCur == null)
                        continue;
                    String phone_home = null, phone_mobile = null, phone_work = null, phone_other = null;
                    while (pCur.moveToNext()) {
                        String phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        int type = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        // If a contact has several numbers of one type, the last one read wins for
                        // that slot. Types not matched here share the "other" slot.
                        switch (type) {
                            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                phone_home = phone;
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                phone_mobile = phone;
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                phone_work = phone;
                                break;
                            default:
                                phone_other = phone;
                                break;
                        }
                        if (phone!=null && phone.length()>0) {
                            List numbers = normalizePhoneNumbers(phone);
                            for (Iterator iterator = numbers.iterator();iterator.hasNext();) {
                                phone = (String) iterator.next();
                                // The first contact to claim a number keeps it, so a number shared
                                // by two contacts resolves to whichever was read first.
                                if (!nameByPhone.containsKey(phone))
                                    nameByPhone.put(phone, name);
                            }
                        }
                    }
                    pCur.close();
                    // The array order is home, mobile, work, other, and any slot may be null.
                    String[] phones = {phone_home, phone_mobile, phone_work,  phone_other};
                    // For two contacts with the same display name, only the first contact's
                    // numbers are stored.
                    if (!contactsByName.containsKey(name))
                        contactsByName.put(name, phones);
                }
                cur.close();
            }
        } catch (SecurityException e) {
            logger.error(Log.getStackTraceString(e));
            return;
        } catch (IllegalStateException e) {
            logger.error(Log.getStackTraceString(e));
            return;
        } finally {
            // Closes any cursor left open when an exception ends the loop early.
            if (cur != null && !cur.isClosed()) cur.close();
            if (pCur != null && !pCur.isClosed()) pCur.close();
        }
        this.contactsByName = contactsByName;
        this.nameByPhone = nameByPhone;
    }
}

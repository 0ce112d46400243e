/*
 * Exposes the device address book to script callers through EventManager callbacks. Each public
 * entry point checks or requests READ_CONTACTS or WRITE_CONTACTS at run time on Android 6.0 and
 * above, then passes the same params to a private worker. The find workers walk the Contacts
 * provider, build one Contact per contact id, serialize it with fastjson, and return the whole
 * list under the caller's funcId. The async workers run the same queries on a new thread and post
 * the outcome to a Handler bound to the calling thread, which sends the callback. The save worker
 * builds one ContentProviderOperation batch that inserts a raw contact and its data rows, then
 * reports funcId plus Success or Fail.
 */
package com.peldelia.emp.client.core.nativeAbility;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.alibaba.fastjson.JSONObject;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.hjq.toast.ToastUtils;
import com.peldelia.emp.client.core.BaseActivity;
import com.peldelia.emp.client.core.component.EventManager;
import com.peldelia.emp.client.core.component.bridge.BaseBridge;
import com.peldelia.emp.client.core.nativemodel.other.NativeContacts;
import com.peldelia.emp.client.debug.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <p>
 * Description: 通讯录相关的接口的实现<br>
 */
@SuppressLint("HandlerLeak")
public class ContactsBridge extends BaseBridge {

    /**
     * 通讯录
     */
    ContentResolver resolver;

    /**
     * 联系人操作工具类
     */
    NativeContacts contactsTools;

    /**
     * Both fields come from the activity's ContentResolver; the by-name workers and doSaveContact
     * use them, while the two findAll workers ask context for a resolver again.
     */
    public ContactsBridge(BaseActivity context) {
        super(context);
        resolver = context.getContentResolver();
        contactsTools = new NativeContacts(resolver);

    }

    /**
     * <p>
     * Description: 查询所有的通讯录<br>
     *
     * @param params 调用参数
     */
    public void findAll(final JSONObject params) {
        // Below 6.0 the permission is granted at install time, so the worker runs directly; from
        // 6.0 on it must be checked at run time before any provider query.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) { //6.0动态授权
            if (XXPermissions.isHasPermission(context, Permission.READ_CONTACTS)) {
                doFindAll(params);
            } else {
                // The request is asynchronous: findAll returns at once and doFindAll runs later
                // from hasPermission, so the reply can reach the caller well after this method has
                // returned.
                XXPermissions.with(context)
                        .constantRequest()
                        .permission(Permission.READ_CONTACTS)
                        .request(new OnPermission() {
                            @Override
                            public void hasPermission(List<String> granted, boolean isAll) {
                                // When isAll is false nothing runs and no EventManager callback is
                                // sent, so the caller receives no reply for this funcId.
                                if (isAll) {
                                    doFindAll(params);
                                }
                            }

                            @Override
                            public void noPermission(List<String> denied, boolean never) {
                                // When never is true the toast sends the user to the system
                                // settings page to grant the permission by hand; otherwise only a
                                // toast is shown, and in neither case is a callback sent.
                                if (never) {
                                    ToastUtils.show("被永久拒绝授权，请手动授予权限");
                                    XXPermissions.gotoPermissionSettings(context);
                                } else {
                                    ToastUtils.show("获取权限失败");
                                }
                            }
                        });
            }
        } else {
            doFindAll(params);
        }
    }

    /**
     * <p>
     * Description: 查询联系人（处理）<br>
     *
     * @param params 调用参数
     */
    private void doFindAll(final JSONObject params) {
        final ArrayList<String> contactList = new ArrayList<String>(1);
        // Runs entirely on the caller's thread; a query exception propagates out of doFindAll, and
        // unlike doAsyncFindAll no funcId plus Fail callback is sent.
        ContentResolver contentResolver = context.getContentResolver();

        // 1.查询_id字段,条件为null,排序desc为null
        Cursor cursor = contentResolver
                .query(ContactsContract.Contacts.CONTENT_URI,
                        new String[]{ContactsContract.Contacts._ID}, null,
                        null, null);

        // 2.循环利用_id,查询data表中的数据
        while (cursor.moveToNext()) {
            // 3.获取_id
            String id = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.Contacts._ID));

            // A fresh Contact per id keeps fields from one contact out of the next; it is filled
            // row by row from the data table query below.
            Contact contact = new Contact();
            // 根据_id查询数据,条件为contact_id
            Cursor contactInfoCursor = contentResolver.query(
                    ContactsContract.Data.CONTENT_URI, null,
                    ContactsContract.Data.CONTACT_ID + "=" + id, null, null);

            // Keys come from the current map size, so the first number is phone0, the second
            // phone1, and so on; doSaveContact later reads exactly these keys back.
            HashMap<String, String> phoneList = new HashMap<String, String>(1);
            HashMap<String, String> emailList = new HashMap<String, String>(1);

            // 循环contact_id
            while (contactInfoCursor.moveToNext()) {
                // 获取mimetype字段数据
                String mimetype = contactInfoCursor.getString(contactInfoCursor
                        .getColumnIndex(ContactsContract.Data.MIMETYPE));
                // 获取数据
                String value = contactInfoCursor.getString(contactInfoCursor
                        .getColumnIndex(ContactsContract.Data.DATA1));

                // Phone and email are matched by substring, so vnd.android.cursor.item/email_v2
                // and phone_v2 both qualify, while name, organization, note and nickname need an
                // exact mimetype match.
                if (mimetype.contains("/email")) {
                    emailList.put("email" + emailList.size(), value);
                } else if (mimetype.contains("/phone")) {
                    phoneList.put("phone" + phoneList.size(), value);
                } else if (mimetype.equals("vnd.android.cursor.item/name")) {
                    // For a name row DATA2 holds the given name and DATA3 the family name;
                    // doSaveContact writes data2 and data3 the same way, so a save then read keeps
                    // the two apart.
                    contact.setFirstName(contactInfoCursor.getString(contactInfoCursor
                            .getColumnIndex(ContactsContract.Data.DATA2)));
                    contact.setLastName(contactInfoCursor.getString(contactInfoCursor
                            .getColumnIndex(ContactsContract.Data.DATA3)));
                } else if (mimetype.equals("vnd.android.cursor.item/organization")) {
                    String company = contactInfoCursor
                            .getString(contactInfoCursor
                                    .getColumnIndex(ContactsContract.Data.DATA1));
                    // DATA4 for job title and DATA5 for department are the same columns
                    // doSaveContact writes, so a saved contact reads back with the same fields.
                    String jobTitle = contactInfoCursor
                            .getString(contactInfoCursor
                                    .getColumnIndex(ContactsContract.Data.DATA4));
                    String departmentName = contactInfoCursor
                            .getString(contactInfoCursor
                                    .getColumnIndex(ContactsContract.Data.DATA5));
                    contact.setCompanyName(company);
                    contact.setJobTitle(jobTitle);
                    contact.setDepartmentName(departmentName);
                } else if (mimetype.equals("vnd.android.cursor.item/note")) {
                    contact.setNote(contactInfoCursor
                            .getString(contactInfoCursor
                                    .getColumnIndex(ContactsContract.Data.DATA1)));
                } else if (mimetype
                        .equals("vnd.android.cursor.item/nickname")) {
                    contact.setNickName(contactInfoCursor
                            .getString(contactInfoCursor
                                    .getColumnIndex(ContactsContract.Data.DATA1)));
                }

                // DATA2 is read for every row, but it is a per-kind type code, so the same integer
                // on a phone or email row means something else; the mimetype test below keeps such
                // rows from being taken as a birthday.
                int type = contactInfoCursor
                        .getInt(contactInfoCursor
                                .getColumnIndex(ContactsContract.Data.DATA2));
                // 只有事件类型的数据才可能是生日
                if (type == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY
                        && mimetype.equals("vnd.android.cursor.item/contact_event")) {
                    // If several rows match, the last one read wins, as with the other
                    // single-valued fields here such as name, note and nickname.
                    contact.setBirthday(contactInfoCursor
                            .getString(contactInfoCursor
                                    .getColumnIndex(ContactsContract.Data.DATA1)));
                }
            }
            // Closed per contact, since the outer loop opens a new data cursor for every id.
            contactInfoCursor.close();

            contact.setPhone(phoneList);
            contact.setEmail(emailList);

            // Serialized immediately, so the list holds JSON strings rather than Contact objects,
            // and later edits to contact would not change the output.
            contactList.add(JSONObject.toJSONString(contact));
        }
        cursor.close();
        // ArrayList.toString joins entries as [a, b], and the extra brackets wrap that again: two
        // contacts give [[{...}, {...}]], and no contacts give [[]].
        String s = contactList.toString();
        //成功返回
        EventManager.callBack(context, params.getString("funcId"),
                "[" + s + "]");

    }

    /**
     * <p>
     * Description: 异步查询所有的联系人<br>
     *
     * @param params 调用参数
     */
    @SuppressLint("HandlerLeak")
    public void asyncFindAll(final JSONObject params) {
        // Same gate as findAll, but a grant leads to doAsyncFindAll, which moves the provider work
        // off the calling thread.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) { //6.0动态授权
            if (XXPermissions.isHasPermission(context, Permission.READ_CONTACTS)) {
                doAsyncFindAll(params);
            } else {
                // As in findAll, the reply arrives only after the user answers the permission
                // dialog and the worker thread finishes.
                XXPermissions.with(context)
                        .constantRequest()
                        .permission(Permission.READ_CONTACTS)
                        .request(new OnPermission() {
                            @Override
                            public void hasPermission(List<String> granted, boolean isAll) {
                                // A partial grant runs nothing and sends no callback, not even the
                                // Fail message the async worker uses.
                                if (isAll) {
                                    doAsyncFindAll(params);
                                }
                            }

                            @Override
                            public void noPermission(List<String> denied, boolean never) {
                                if (never) {
                                    ToastUtils.show("被永久拒绝授权，请手动授予权限");
                                    XXPermissions.gotoPermissionSettings(context);
                                } else {
                                    ToastUtils.show("获取权限失败");
                                }
                            }
                        });
            }
        } else {
            doAsyncFindAll(params);
        }
    }

    /**
     * <p>
     * Description: 异步查询所有的联系人 <br>
     *
     * @param params 调用参数
     */
    private void doAsyncFindAll(final JSONObject params) {
        // Filled only by the worker thread; the Handler reads it only on message 1, which is sent
        // after the last add, so it sees the complete list.
        final ArrayList<String> contactList = new ArrayList<String>(1);
        // new Handler() binds to the Looper of the thread calling doAsyncFindAll, so the callbacks
        // below run there rather than on the worker; that thread needs a Looper, as the main
        // thread has.
        final Handler myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // what 1 means success and returns the list under funcId; what 2 means failure and
                // sends funcId plus Fail with an empty payload; other codes are ignored.
                switch (msg.what) {
                    case 1:
                        String s = contactList.toString();
                        //成功返回
                        EventManager.callBack(context, params.getString("funcId"),
                                "[" + s + "]");
                        break;
                    case 2:
                        EventManager.callBack(context, params.getString("funcId") + "Fail", "");
                        break;
                    default:
                        break;
                }

            }
        };
        // Repeats doFindAll's two-level query on a new thread; the catch turns any Throwable into
        // message 2, so each run sends exactly one of messages 1 and 2.
        new Thread() {
            public void run() {
                try {
                    ContentResolver contentResolver = context
                            .getContentResolver();
                    // 1.查询_id字段,条件为null,排序desc为null
                    Cursor cursor = contentResolver
                            .query(ContactsContract.Contacts.CONTENT_URI,
                                    new String[]{ContactsContract.Contacts._ID}, null,
                                    null, null);

                    // 2.循环利用_id,查询data表中的数据
                    while (cursor.moveToNext()) {
                        // 3.获取_id
                        String id = cursor.getString(cursor
                                .getColumnIndex(ContactsContract.Contacts._ID));

                        Contact contact = new Contact();
                        // 根据_id查询数据,条件为contact_id
                        Cursor contactInfoCursor = contentResolver
                                .query(ContactsContract.Data.CONTENT_URI,
                                        null,
                                        ContactsContract.Data.CONTACT_ID
                                                + "=" + id, null, null);

                        // Fresh maps per contact, so numbering restarts at phone0 and email0 for
                        // every contact.
                        HashMap<String, String> phoneList = new HashMap<String, String>(1);
                        HashMap<String, String> emailList = new HashMap<String, String>(1);

                        // 循环contact_id
                        while (contactInfoCursor.moveToNext()) {
                            // 获取mimetype字段数据
                            String mimetype = contactInfoCursor
                                    .getString(contactInfoCursor
                                            .getColumnIndex(ContactsContract.Data.MIMETYPE));
                            // 获取数据
                            String value = contactInfoCursor
                                    .getString(contactInfoCursor
                                            .getColumnIndex(ContactsContract.Data.DATA1));

                            if (mimetype.contains("/email")) {
                                // The keys follow the same phoneN and emailN scheme as doFindAll,
                                // so results from both lookups save back the same way.
                                emailList.put("email" + emailList.size(), value);
                            } else if (mimetype.contains("/phone")) {
                                phoneList.put("phone" + phoneList.size(), value);
                            } else if (mimetype.equals("vnd.android.cursor.item/name")) {
                                contact.setFirstName(contactInfoCursor
                                        .getString(contactInfoCursor
                                                .getColumnIndex(ContactsContract.Data.DATA2)));
                                contact.setLastName(contactInfoCursor
                                        .getString(contactInfoCursor
                                                .getColumnIndex(ContactsContract.Data.DATA3)));
                            } else if (mimetype.equals("vnd.android.cursor.item/organization")) {
                                String company = contactInfoCursor
                                        .getString(contactInfoCursor
                                                .getColumnIndex(ContactsContract.Data.DATA1));
                                String jobTitle = contactInfoCursor
                                        .getString(contactInfoCursor
                                                .getColumnIndex(ContactsContract.Data.DATA4));
                                String departmentName = contactInfoCursor
                                        .getString(contactInfoCursor
                                                .getColumnIndex(ContactsContract.Data.DATA5));
                                contact.setCompanyName(company);
                                contact.setJobTitle(jobTitle);
                                contact.setDepartmentName(departmentName);
                            } else if (mimetype.equals("vnd.android.cursor.item/note")) {
                                contact.setNote(contactInfoCursor
                                        .getString(contactInfoCursor
                                                .getColumnIndex(ContactsContract.Data.DATA1)));
                            } else if (mimetype
                                    .equals("vnd.android.cursor.item/nickname")) {
                                contact.setNickName(contactInfoCursor
                                        .getString(contactInfoCursor
                                                .getColumnIndex(ContactsContract.Data.DATA1)));
                            }

                            // Same rule as doFindAll: only a contact_event row whose DATA2 equals
                            // TYPE_BIRTHDAY sets the birthday.
                            int type = contactInfoCursor
                                    .getInt(contactInfoCursor
                                            .getColumnIndex(ContactsContract.Data.DATA2));
                            // 只有事件类型的数据才可能是生日
                            if (type == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY
                                    && mimetype.equals("vnd.android.cursor.item/contact_event")) {
                                contact.setBirthday(contactInfoCursor
                                        .getString(contactInfoCursor
                                                .getColumnIndex(ContactsContract.Data.DATA1)));
                            }
                        }
                        // Closed before the next id, so only one data cursor is open at a time
                        // alongside the outer one.
                        contactInfoCursor.close();

                        contact.setPhone(phoneList);
                        contact.setEmail(emailList);

                        contactList.add(JSONObject.toJSONString(contact));
                    }
                    cursor.close();
                    // Sent only after every contact has been added and both cursors are closed.
                    myHandler.sendEmptyMessage(1);
                } catch (Throwable e) {
                    myHandler.sendEmptyMessage(2);
                    // The exception is only logged under this tag; the caller sees nothing but the
                    // empty Fail payload.
                    Log.e("excuteSql", e.toString());
                }

            }
        }.start();
    }

    /**
     * <p>
     * Description: 根据查询条件查询通讯录 <br>
     *
     * @param params 调用参数
     */
    public void findByName(final JSONObject params) {
        // Same READ_CONTACTS gate as findAll, leading to the prefix search in doFindByName.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) { //6.0动态授权
            if (XXPermissions.isHasPermission(context, Permission.READ_CONTACTS)) {
                doFindByName(params);
            } else {
                // The params object is captured by the listener, so the name being searched is the
                // one passed in, even when the dialog answer comes later.
                XXPermissions.with(context)
                        .constantRequest()
                        .permission(Permission.READ_CONTACTS)
                        .request(new OnPermission() {
                            @Override
                            public void hasPermission(List<String> granted, boolean isAll) {
                                // A partial grant leaves the search unrun and the caller without
                                // any reply.
                                if (isAll) {
                                    doFindByName(params);
                                }
                            }

                            @Override
                            public void noPermission(List<String> denied, boolean never) {
                                if (never) {
                                    ToastUtils.show("被永久拒绝授权，请手动授予权限");
                                    XXPermissions.gotoPermissionSettings(context);
                                } else {
                                    ToastUtils.show("获取权限失败");
                                }
                            }
                        });
            }
        } else {
            doFindByName(params);
        }
    }

    /**
     * <p>
     * Description:根据查询条件查询通讯录 <br>
     *
     * @param params 调用参数
     */
    private void doFindByName(final JSONObject params) {
        // A missing name key gives null, and string concatenation then turns the pattern into the
        // literal prefix null%.
        String name = params.getString("name");
        Contact contact;
        Cursor cur;

        final ArrayList<String> contactList = new ArrayList<String>(1);
        // SORT_KEY_PRIMARY LIKE name% is a prefix match on the sort key: for name Li, a key
        // starting with Li matches while one containing Li later does not. The pattern is bound as
        // an argument, and rows are ordered by display name with localized collation.
        cur = resolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                null,
                ContactsContract.Contacts.SORT_KEY_PRIMARY + " like ?",
                new String[]{name + "%"}, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        // On an empty cursor isAfterLast is already true, so the loop is skipped and the payload
        // becomes [[]].
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            contact = new Contact();
            // This id drives every NativeContacts lookup below, so each contact costs several
            // extra provider calls instead of the single data query used by doFindAll.
            int contactId = cur.getInt(cur
                    .getColumnIndex(ContactsContract.Contacts._ID));
            int phoneCount = cur.getInt(cur
                    .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            // Numbers are fetched only when HAS_PHONE_NUMBER is positive; otherwise setPhone is
            // not called and Contact keeps the phone value it starts with.
            if (phoneCount > 0) {
                contact.setPhone(contactsTools.getPhoneOfContact(contactId));
            }

            contact.setEmail(contactsTools.getEmailOfContact(contactId));
            String[] names = contactsTools
                    .getFirstnameAndLastName(contactId);
            // The returned array is read with index 0 as the first name and index 1 as the last
            // name.
            contact.setFirstName(names[0]);
            contact.setLastName(names[1]);

            contact.setBirthday(contactsTools.getBirthdayOfContact(contactId));
            String[] organization = contactsTools
                    .getOrganizationOfContact(contactId);
            contact.setCompanyName(organization[0]); // 公司名称
            contact.setDepartmentName(organization[1]); // 部门名称
            contact.setJobTitle(organization[2]); // 职位
            contact.setNote(contactsTools.getNoteOfContact(contactId));
            contact.setNickName(contactsTools.getNicknameOfContact(contactId));
            // Contacts are added in cursor order, so the result keeps the display-name sort of the
            // query.
            contactList.add(JSONObject.toJSONString(contact));
            cur.moveToNext();
        }
        cur.close();

        String s = contactList.toString();
        //成功返回
        EventManager.callBack(context, params.getString("funcId"),
                "[" + s + "]");

    }

    /**
     * <p>
     * Description: 根据查询条件异步查询通讯录 <br>
     *
     * @param params 调用参数
     */
    public void asyncFindByName(final JSONObject params) {
        // Same READ_CONTACTS gate, leading to the threaded search in doAsyncFindByName.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) { //6.0动态授权
            if (XXPermissions.isHasPermission(context, Permission.READ_CONTACTS)) {
                doAsyncFindByName(params);
            } else {
                // As with the other gates, this call returns before the user answers, and the
                // search starts only from hasPermission.
                XXPermissions.with(context)
                        .constantRequest()
                        .permission(Permission.READ_CONTACTS)
                        .request(new OnPermission() {
                            @Override
                            public void hasPermission(List<String> granted, boolean isAll) {
                                if (isAll) {
                                    doAsyncFindByName(params);
                                }
                            }

                            @Override
                            public void noPermission(List<String> denied, boolean never) {
                                if (never) {
                                    ToastUtils.show("被永久拒绝授权，请手动授予权限");
                                    XXPermissions.gotoPermissionSettings(context);
                                } else {
                                    ToastUtils.show("获取权限失败");
                                }
                            }
                        });
            }
        } else {
            doAsyncFindByName(params);
        }
    }

    /**
     * <p>
     * Description: 根据查询条件异步查询通讯录 <br>
     *
     * @param params 调用参数
     */
    private void doAsyncFindByName(final JSONObject params) {
        // Read before the thread starts, so the worker uses only final locals plus the resolver
        // and contactsTools fields set in the constructor.
        final String name = params.getString("name");
        final ArrayList<String> contactList = new ArrayList<String>(1);
        // Same Handler protocol as doAsyncFindAll: message 1 returns the list under funcId,
        // message 2 sends funcId plus Fail.
        final Handler myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        String s = contactList.toString();
                        //成功返回
                        EventManager.callBack(context, params.getString("funcId"),
                                "[" + s + "]");
                        break;
                    case 2:
                        EventManager.callBack(context, params.getString("funcId") + "Fail", "");
                        break;
                    default:
                        break;
                }

            }
        };

        // Runs doFindByName's query and per-contact lookups off the calling thread; a failure
        // anywhere, including inside NativeContacts, becomes message 2.
        new Thread() {
            public void run() {
                try {
                    Cursor cur = resolver.query(
                            ContactsContract.Contacts.CONTENT_URI,
                            null,
                            ContactsContract.Contacts.SORT_KEY_PRIMARY + " like ?",
                            new String[]{name + "%"}, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
                    Contact contact;
                    cur.moveToFirst();
                    while (!cur.isAfterLast()) {
                        contact = new Contact();
                        int contactId = cur.getInt(cur
                                .getColumnIndex(ContactsContract.Contacts._ID));
                        int phoneCount = cur.getInt(cur
                                .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        if (phoneCount > 0) {
                            contact.setPhone(contactsTools.getPhoneOfContact(contactId));
                        }
                        contact.setEmail(contactsTools.getEmailOfContact(contactId));
                        String[] names = contactsTools
                                .getFirstnameAndLastName(contactId);
                        contact.setFirstName(names[0]);
                        contact.setLastName(names[1]);
                        contact.setBirthday(contactsTools.getBirthdayOfContact(contactId));
                        String[] organization = contactsTools
                                .getOrganizationOfContact(contactId);
                        contact.setCompanyName(organization[0]);
                        contact.setDepartmentName(organization[1]);
                        contact.setJobTitle(organization[2]);
                        contact.setNote(contactsTools.getNoteOfContact(contactId));
                        contact.setNickName(contactsTools.getNicknameOfContact(contactId));
                        contactList.add(JSONObject.toJSONString(contact));
                        cur.moveToNext();
                    }
                    cur.close();
                    myHandler.sendEmptyMessage(1);
                } catch (Throwable e) {
                    myHandler.sendEmptyMessage(2);
                    Log.e("excuteSql", e.toString());
                }
                // After the outcome message, a plain Message with what 0 is also posted; the
                // handler's default branch drops it, so only one callback reaches the caller.
                Message msg = new Message();
                myHandler.sendMessage(msg);

            }
        }.start();
    }

    /**
     * <p>
     * Description: 保存联系人信息 <br>
     *
     * @param params 调用参数
     */
    public void saveContact(final JSONObject params) {
        // This is the same permission flow as findAll, gating doSaveContact on WRITE_CONTACTS.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) { //6.0动态授权
            if (XXPermissions.isHasPermission(context, Permission.WRITE_CONTACTS)) {
                doSaveContact(params);
            } else {
                // Unlike the find methods, a denial here blocks a write, and the caller gets
                // neither Success nor Fail.
                XXPermissions.with(context)
                        .constantRequest()
                        .permission(Permission.WRITE_CONTACTS)
                        .request(new OnPermission() {
                            @Override
                            public void hasPermission(List<String> granted, boolean isAll) {
                                // doSaveContact runs only when every requested permission is
                                // granted.
                                if (isAll) {
                                    doSaveContact(params);
                                }
                            }

                            @Override
                            public void noPermission(List<String> denied, boolean never) {
                                if (never) {
                                    ToastUtils.show("被永久拒绝授权，请手动授予权限");
                                    XXPermissions.gotoPermissionSettings(context);
                                } else {
                                    ToastUtils.show("获取权限失败");
                                }
                            }
                        });
            }
        } else {
            doSaveContact(params);
        }
    }

    /**
     * <p>
     * Description: 保存联系人信息 <br>
     *
     * @param params 调用参数
     */
    private void doSaveContact(final JSONObject params) {
        // params must hold a contact object; absent scalar fields come back as null from getString
        // and are inserted as null values.
        JSONObject contact = params.getJSONObject("contact");
        String backId = params.getString("funcId");
        JSONObject phone = contact.getJSONObject("phone"); // NOSONAR
        JSONObject email = contact.getJSONObject("email"); // NOSONAR
        String nickName = contact.getString("nickName"); // NOSONAR
        String firstName = contact.getString("firstName"); // NOSONAR
        String lastName = contact.getString("lastName"); // NOSONAR
        String note = contact.getString("note"); // NOSONAR
        String companyName = contact.getString("companyName"); // NOSONAR
        String departmentName = contact.getString("departmentName"); // NOSONAR
        String jobTitle = contact.getString("jobTitle"); // NOSONAR
        String birthday = contact.getString("birthday"); // NOSONAR

        // A null account name and type make the new raw contact one that is not tied to any
        // account.
        Uri uri = Uri.parse("content://com.android.contacts/raw_contacts");
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(); // NOSONAR
        // _id
        ContentProviderOperation op1 = ContentProviderOperation
                .newInsert(uri)
                .withValue("account_name", null)
                .withValue("account_type", null)
                .build();
        // op1 must stay at index 0: every later operation back-references index 0 for
        // raw_contact_id, so reordering would attach the data rows to another operation's result.
        operations.add(op1);
        // 开始真正添加联系人名字
        uri = Uri.parse("content://com.android.contacts/data");
        // withValueBackReference fills raw_contact_id with the id the provider returns for
        // operation 0, which exists only once applyBatch runs.
        ContentProviderOperation op2 = ContentProviderOperation
                .newInsert(uri)
                .withValueBackReference(
                        "raw_contact_id", 0)
                .withValue("mimetype",
                        "vnd.android.cursor.item/name")
                .withValue("data3", lastName) // 添加姓
                .withValue("data2", firstName)
                .build(); // 添加名
        operations.add(op2);
        // 电话
        if (phone != null) {
            // Numbers are read as phone0, phone1, ... up to size minus one, the same keys
            // doFindAll builds. For example, {"phone0":"a","phone1":"b"} inserts two phone rows.
            // Keys with other names still count toward size but are not found by these lookups.
            for (int i = 0; i < phone.size(); i++) {
                // Every number is stored with TYPE_MOBILE, whatever type it had when read, and a
                // missing phoneN key yields a row whose data1 is null.
                ContentProviderOperation op3 = ContentProviderOperation
                        .newInsert(uri)
                        .withValueBackReference(
                                "raw_contact_id", 0)
                        .withValue(
                                "mimetype",
                                "vnd.android.cursor.item/phone_v2")
                        .withValue("data1",
                                phone.getString("phone" + i)) // 添加电话号码
                        .withValue("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build();
                operations.add(op3);
            }
        }

        // Email
        if (email != null) {
            // Addresses are read as email0, email1, ... up to size minus one, matching the keys
            // doFindAll builds.
            for (int i = 0; i < email.size(); i++) {
                // Every address is stored with TYPE_WORK, whatever type it had when read.
                ContentProviderOperation op4 = ContentProviderOperation
                        .newInsert(uri)
                        .withValueBackReference(
                                "raw_contact_id", 0)
                        .withValue(
                                "mimetype",
                                "vnd.android.cursor.item/email_v2")
                        .withValue("data1",
                                email.getString("email" + i)) // 添加Email
                        .withValue("data2", ContactsContract.CommonDataKinds.Email.TYPE_WORK).build();
                operations.add(op4);
            }
        }

        // 生日
        ContentProviderOperation op5 = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        "raw_contact_id", 0)
                .withValue("mimetype",
                        "vnd.android.cursor.item/contact_event")
                .withValue("data1",
                        birthday) // 添加生日
                .withValue(
                        ContactsContract.CommonDataKinds.Event.TYPE,
                        ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY).build();
        // The birthday, organization, nickname and note rows are added whether or not the fields
        // were given, so a contact saved without them still gets those rows with null values.
        operations.add(op5);

        // 组织
        ContentProviderOperation op6 = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        "raw_contact_id", 0)
                .withValue(
                        "mimetype",
                        "vnd.android.cursor.item/organization")
                .withValue(
                        ContactsContract.CommonDataKinds.Organization.COMPANY, companyName) // 组织名称
                .withValue(
                        "data4", jobTitle) // 职位
                .withValue("data5", departmentName) // 部门
                .withValue(
                        ContactsContract.CommonDataKinds.Organization.TYPE,
                        ContactsContract.CommonDataKinds.Organization.TYPE_WORK).build();
        // Organization rows get TYPE_WORK; job title and department go into data4 and data5 next
        // to COMPANY.
        operations.add(op6);

        // nicknamed
        ContentProviderOperation op7 = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        "raw_contact_id", 0)
                .withValue("mimetype",
                        "vnd.android.cursor.item/nickname")
                .withValue(ContactsContract.CommonDataKinds.Nickname.NAME, nickName) // 昵称名称
                .build();
        // The nickname is written to Nickname.NAME, which doFindAll reads back as DATA1 for the
        // nickname mimetype.
        operations.add(op7);

        // 备注
        ContentProviderOperation op8 = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        "raw_contact_id", 0)
                .withValue("mimetype",
                        "vnd.android.cursor.item/note")
                .withValue(
                        ContactsContract.CommonDataKinds.Note.NOTE, note)
                .build();
        // The note row is the last operation; the whole list is submitted in one applyBatch call
        // below.
        operations.add(op8);
        // 将上述内容添加到通讯录中
        try {
            // Only RemoteException and OperationApplicationException are mapped to funcId plus
            // Fail; on success funcId plus Success is sent, both with an empty payload, and the
            // new contact's id is not returned. Other runtime exceptions propagate with no
            // callback.
            resolver.applyBatch(
                    ContactsContract.AUTHORITY,
                    operations);
            EventManager.callBack(context, backId + "Success", "");
        } catch (RemoteException e) {
            EventManager.callBack(context, backId + "Fail", "");
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            EventManager.callBack(context, backId + "Fail", "");
            e.printStackTrace();
        }

    }

}

/*
 * Stores and reads UserInfoModel records in the SQLite table user_info through Room. The
 * constructor builds three statement adapters, one each for insert, delete and update, and each
 * adapter pairs its SQL text with a bind routine that copies entity getters into numbered
 * placeholders. insertUser, delete and updateUser hand entities to those adapters inside a Room
 * transaction, while getUser runs a plain SELECT and rebuilds one model from the first row by
 * hand. Nullable Boolean flags are written as 1, 0 or NULL and read back with nonzero meaning
 * true, so the binders and the read path must agree on column names and encodings.
 */
package Utils;

import Models.UserInfoModel;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Every write method opens its own transaction on db, so a single call either commits all of its
 * rows or none of them.
 */
public final class UserInfoInterface_Impl implements UserInfoInterface {
    /**
     * This one database is shared by all four methods and by the three adapters, which draw their
     * compiled statements from it; the transactions begun here cover the adapter writes because
     * both sides use this same instance.
     */
    private final RoomDatabase db;

    /**
     * Built once and reused for every insertUser call, so the column list in its SQL and the
     * placeholder numbers in its bind routine must stay in step.
     */
    private final EntityInsertionAdapter<UserInfoModel> insertionAdapterOfUserInfoModel;

    /**
     * Deletes by userId only; the other fields of the passed entity play no part.
     */
    private final EntityDeletionOrUpdateAdapter<UserInfoModel> deletionAdapterOfUserInfoModel;

    /**
     * Rewrites all twenty columns of the row found by userId.
     */
    private final EntityDeletionOrUpdateAdapter<UserInfoModel> updateAdapterOfUserInfoModel;

    public UserInfoInterface_Impl(final RoomDatabase database) {
        this.db = database;
        this.insertionAdapterOfUserInfoModel = new EntityInsertionAdapter<UserInfoModel>(database) {
            @Override
            public String createQuery() {
                // OR ABORT means that a conflict with a UNIQUE, PRIMARY KEY or NOT NULL constraint
                // fails this statement and throws; insertUser then never marks its transaction
                // successful, so earlier items of the same batch are rolled back too.
                return "INSERT OR ABORT INTO `user_info` (`userId`,`url`,`is_notification_enabled`,`password`,`user_key`,`user_name`,`user_avatar`,`user_display_name`,`user_email`,`can_change_password`,`can_update_user`,`all_open_requests_count`,`pending_approvals_count`,`approvals_count`,`notification_type`,`can_administer_jIRA`,`agent_for_portal`,`user_cookies`,`is_cloud`,`account_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, UserInfoModel entity){
                if (entity.getUserId() == null) {
                    statement.bindNull(1);
                } else {statement.bindLong(1, entity.getUserId());}
                if (entity.getUrl() == null) {
                    statement.bindNull(2);
                } else {statement.bindString(2, entity.getUrl());}
                // is_notification_enabled is an Integer bound directly as a number, unlike the
                // Boolean flags below, so any integer is stored as given rather than squeezed to 0
                // or 1.
                if (entity.isNotificationEnabled() == null) {
                    statement.bindNull(3);
                } else {statement.bindLong(3, entity.isNotificationEnabled());}
                if (entity.getPassword() == null) {
                    statement.bindNull(4);
                } else {statement.bindString(4, entity.getPassword());}
                if (entity.getUserKey() == null) {
                    statement.bindNull(5);
                } else {statement.bindString(5, entity.getUserKey());}
                if (entity.getUserName() == null) {
                    statement.bindNull(6);
                } else {statement.bindString(6, entity.getUserName());}
                if (entity.getUserAvatar() == null) {
                    statement.bindNull(7);
                } else {statement.bindString(7, entity.getUserAvatar());}
                if (entity.getUserDisplayName() == null) {
                    statement.bindNull(8);
                } else {statement.bindString(8, entity.getUserDisplayName());}
                if (entity.getUserEmail() == null) {
                    statement.bindNull(9);
                } else {statement.bindString(9, entity.getUserEmail());}
                // Boolean flags go through a temporary Integer: TRUE binds 1, FALSE binds 0, and
                // an unset flag binds NULL, which getUser turns back into null rather than false.
                final Integer tmp;
                if (entity.getCanChangePassword() == null) {
                    tmp = null;
                } else {tmp = entity.getCanChangePassword() ? 1 : 0;}
                if (tmp == null) {
                    statement.bindNull(10);
                } else {statement.bindLong(10, tmp);}
                final Integer tmp_1;
                if (entity.getCanUpdateUser() == null) {
                    tmp_1 = null;
                } else {tmp_1 = entity.getCanUpdateUser() ? 1 : 0;}
                if (tmp_1 == null) {
                    statement.bindNull(11);
                } else {statement.bindLong(11, tmp_1);}
                // The counts are Integer values widened to long for binding; null stays NULL so
                // getUser can tell a missing count from zero.
                if (entity.getAllOpenRequestsCount() == null) {
                    statement.bindNull(12);
                } else {statement.bindLong(12, entity.getAllOpenRequestsCount());}
                if (entity.getPendingApprovalsCount() == null) {
                    statement.bindNull(13);
                } else {statement.bindLong(13, entity.getPendingApprovalsCount());}
                if (entity.getApprovalsCount() == null) {
                    statement.bindNull(14);
                } else {statement.bindLong(14, entity.getApprovalsCount());}
                if (entity.getNotificationType() == null) {
                    statement.bindNull(15);
                } else {statement.bindString(15, entity.getNotificationType());}
                final Integer tmp_2;
                if (entity.getCanAdministerJIRA() == null) {
                    tmp_2 = null;
                } else {tmp_2 = entity.getCanAdministerJIRA() ? 1 : 0;}
                if (tmp_2 == null) {
                    statement.bindNull(16);
                } else {statement.bindLong(16, tmp_2);}
                final Integer tmp_3;
                if (entity.getAgentForPortal() == null) {
                    tmp_3 = null;
                } else {tmp_3 = entity.getAgentForPortal() ? 1 : 0;}
                if (tmp_3 == null) {
                    statement.bindNull(17);
                } else {statement.bindLong(17, tmp_3);}
                if (entity.getUserCookies() == null) {
                    statement.bindNull(18);
                } else {statement.bindString(18, entity.getUserCookies());}
                final Integer tmp_4;
                if (entity.isCloud() == null) {
                    tmp_4 = null;
                } else {tmp_4 = entity.isCloud() ? 1 : 0;}
                if (tmp_4 == null) {
                    statement.bindNull(19);
                } else {statement.bindLong(19, tmp_4);}
                // account_id fills the twentieth and last placeholder; the INSERT text must have
                // exactly twenty question marks for this binding to line up.
                if (entity.getAccountId() == null) {
                    statement.bindNull(20);
                } else {statement.bindString(20, entity.getAccountId());}
            }
        };

        // Used by delete; the adapter's handle binds one entity and runs this statement once.
        this.deletionAdapterOfUserInfoModel = new EntityDeletionOrUpdateAdapter<UserInfoModel>(database) {
            @Override
            public String createQuery() {
                // With a null userId the bound NULL makes `userId = NULL` false for every row
                // under SQL comparison rules, so nothing is deleted.
                return "DELETE FROM `user_info` WHERE `userId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, UserInfoModel entity){
                if (entity.getUserId() == null) {
                    statement.bindNull(1);
                } else {statement.bindLong(1, entity.getUserId());}
            }
        };

        // Used by updateUser; the same entity supplies both the new values and the row key.
        this.updateAdapterOfUserInfoModel = new EntityDeletionOrUpdateAdapter<UserInfoModel>(database) {
            @Override
            public String createQuery() {
                // Every column, userId included, is set, and the row is then found by the same
                // userId bound again as the 21st placeholder; the key is rewritten with its own
                // value and never changes, and a null userId matches no row, so nothing is
                // updated.
                return "UPDATE OR ABORT `user_info` SET `userId` = ?,`url` = ?,`is_notification_enabled` = ?,`password` = ?,`user_key` = ?,`user_name` = ?,`user_avatar` = ?,`user_display_name` = ?,`user_email` = ?,`can_change_password` = ?,`can_update_user` = ?,`all_open_requests_count` = ?,`pending_approvals_count` = ?,`approvals_count` = ?,`notification_type` = ?,`can_administer_jIRA` = ?,`agent_for_portal` = ?,`user_cookies` = ?,`is_cloud` = ?,`account_id` = ? WHERE `userId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, UserInfoModel entity){
                if (entity.getUserId() == null) {
                    statement.bindNull(1);
                } else {statement.bindLong(1, entity.getUserId());}
                if (entity.getUrl() == null) {
                    statement.bindNull(2);
                } else {statement.bindString(2, entity.getUrl());}
                if (entity.isNotificationEnabled() == null) {
                    statement.bindNull(3);
                } else {statement.bindLong(3, entity.isNotificationEnabled());}
                if (entity.getPassword() == null) {
                    statement.bindNull(4);
                } else {statement.bindString(4, entity.getPassword());}
                if (entity.getUserKey() == null) {
                    statement.bindNull(5);
                } else {statement.bindString(5, entity.getUserKey());}
                if (entity.getUserName() == null) {
                    statement.bindNull(6);
                } else {statement.bindString(6, entity.getUserName());}
                if (entity.getUserAvatar() == null) {
                    statement.bindNull(7);
                } else {statement.bindString(7, entity.getUserAvatar());}
                if (entity.getUserDisplayName() == null) {
                    statement.bindNull(8);
                } else {statement.bindString(8, entity.getUserDisplayName());}
                if (entity.getUserEmail() == null) {
                    statement.bindNull(9);
                } else {statement.bindString(9, entity.getUserEmail());}
                final Integer tmp;
                if (entity.getCanChangePassword() == null) {
                    tmp = null;
                } else {tmp = entity.getCanChangePassword() ? 1 : 0;}
                if (tmp == null) {
                    statement.bindNull(10);
                } else {statement.bindLong(10, tmp);}
                final Integer tmp_1;
                if (entity.getCanUpdateUser() == null) {
                    tmp_1 = null;
                } else {tmp_1 = entity.getCanUpdateUser() ? 1 : 0;}
                if (tmp_1 == null) {
                    statement.bindNull(11);
                } else {statement.bindLong(11, tmp_1);}
                if (entity.getAllOpenRequestsCount() == null) {
                    statement.bindNull(12);
                } else {statement.bindLong(12, entity.getAllOpenRequestsCount());}
                if (entity.getPendingApprovalsCount() == null) {
                    statement.bindNull(13);
                } else {statement.bindLong(13, entity.getPendingApprovalsCount());}
                if (entity.getApprovalsCount() == null) {
                    statement.bindNull(14);
                } else {statement.bindLong(14, entity.getApprovalsCount());}
                if (entity.getNotificationType() == null) {
                    statement.bindNull(15);
                } else {statement.bindString(15, entity.getNotificationType());}
                final Integer tmp_2;
                if (entity.getCanAdministerJIRA() == null) {
                    tmp_2 = null;
                } else {tmp_2 = entity.getCanAdministerJIRA() ? 1 : 0;}
                if (tmp_2 == null) {
                    statement.bindNull(16);
                } else {statement.bindLong(16, tmp_2);}
                final Integer tmp_3;
                if (entity.getAgentForPortal() == null) {
                    tmp_3 = null;
                } else {tmp_3 = entity.getAgentForPortal() ? 1 : 0;}
                if (tmp_3 == null) {
                    statement.bindNull(17);
                } else {statement.bindLong(17, tmp_3);}
                if (entity.getUserCookies() == null) {
                    statement.bindNull(18);
                } else {statement.bindString(18, entity.getUserCookies());}
                final Integer tmp_4;
                if (entity.isCloud() == null) {
                    tmp_4 = null;
                } else {tmp_4 = entity.isCloud() ? 1 : 0;}
                if (tmp_4 == null) {
                    statement.bindNull(19);
                } else {statement.bindLong(19, tmp_4);}
                if (entity.getAccountId() == null) {
                    statement.bindNull(20);
                } else {statement.bindString(20, entity.getAccountId());}
                // Key for the WHERE clause
                if (entity.getUserId() == null) {
                    statement.bindNull(21);
                } else {statement.bindLong(21, entity.getUserId());}
            }
        };
    }

    /**
     * Varargs lets one call write several rows under one transaction; an empty array commits a
     * transaction that wrote nothing.
     */
    @Override
    public void insertUser(UserInfoModel... item) {
        // Room's guard against running this blocking write from coroutine code tied to a
        // suspending transaction; it throws before any transaction is opened.
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try {
            // Inserts the items in array order with the same compiled statement; an exception from
            // any item skips the success mark below.
            insertionAdapterOfUserInfoModel.insert(item);
            // Success is marked only after every row is written; endTransaction in the finally
            // block then commits, or rolls back when this line was never reached.
            db.setTransactionSuccessful();
        } finally {db.endTransaction();}
    }

    /**
     * Only the userId of the item matters for matching, as the deletion query shows.
     */
    @Override
    public void delete(UserInfoModel item) {
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try {
            // handle returns how many rows were removed; that count is discarded here, so callers
            // get no sign of whether a row existed.
            deletionAdapterOfUserInfoModel.handle(item);
            db.setTransactionSuccessful();
        } finally {db.endTransaction();}
    }

    @Override
    public void updateUser(UserInfoModel item) {
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try {
            // As with delete, the affected-row count from handle is discarded; an item whose
            // userId matches no row leaves the table unchanged without an error.
            updateAdapterOfUserInfoModel.handle(item);
            db.setTransactionSuccessful();
        } finally {db.endTransaction();}
    }

    /**
     * Reads without a transaction and returns a model built from one row, or null when the table
     * is empty.
     */
    @Override
    public UserInfoModel getUser() {
        // There is no WHERE or ORDER BY: only the row the cursor yields first is used, so with
        // several rows SQLite decides which one is returned.
        final String sql = "SELECT * FROM user_info";
        // Borrows a pooled query object that has zero bind arguments; it has to be released after
        // use, which the finally block does.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, 0);
        db.assertNotSuspendingTransaction();

        // false asks Room not to copy the cursor into memory, and null passes no cancellation
        // signal, so the cursor stays open on the database until it is closed below.
        final Cursor cursor = DBUtil.query(db, statement, false, null);
        try {
            // Indexes are looked up by column name rather than taken from the SELECT * order; a
            // missing column throws IllegalArgumentException before any row is read.
            final int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(cursor, "userId");
            final int columnIndexOrThrow_1 = CursorUtil.getColumnIndexOrThrow(cursor, "url");
            final int columnIndexOrThrow_2 = CursorUtil.getColumnIndexOrThrow(cursor, "is_notification_enabled");
            final int columnIndexOrThrow_3 = CursorUtil.getColumnIndexOrThrow(cursor, "password");
            final int columnIndexOrThrow_4 = CursorUtil.getColumnIndexOrThrow(cursor, "user_key");
            final int columnIndexOrThrow_5 = CursorUtil.getColumnIndexOrThrow(cursor, "user_name");
            final int columnIndexOrThrow_6 = CursorUtil.getColumnIndexOrThrow(cursor, "user_avatar");
            final int columnIndexOrThrow_7 = CursorUtil.getColumnIndexOrThrow(cursor, "user_display_name");
            final int columnIndexOrThrow_8 = CursorUtil.getColumnIndexOrThrow(cursor, "user_email");
            final int columnIndexOrThrow_9 = CursorUtil.getColumnIndexOrThrow(cursor, "can_change_password");
            final int columnIndexOrThrow_10 = CursorUtil.getColumnIndexOrThrow(cursor, "can_update_user");
            final int columnIndexOrThrow_11 = CursorUtil.getColumnIndexOrThrow(cursor, "all_open_requests_count");
            final int columnIndexOrThrow_12 = CursorUtil.getColumnIndexOrThrow(cursor, "pending_approvals_count");
            final int columnIndexOrThrow_13 = CursorUtil.getColumnIndexOrThrow(cursor, "approvals_count");
            final int columnIndexOrThrow_14 = CursorUtil.getColumnIndexOrThrow(cursor, "notification_type");
            final int columnIndexOrThrow_15 = CursorUtil.getColumnIndexOrThrow(cursor, "can_administer_jIRA");
            final int columnIndexOrThrow_16 = CursorUtil.getColumnIndexOrThrow(cursor, "agent_for_portal");
            final int columnIndexOrThrow_17 = CursorUtil.getColumnIndexOrThrow(cursor, "user_cookies");
            final int columnIndexOrThrow_18 = CursorUtil.getColumnIndexOrThrow(cursor, "is_cloud");
            final int columnIndexOrThrow_19 = CursorUtil.getColumnIndexOrThrow(cursor, "account_id");
            final UserInfoModel result;
            // moveToFirst is false on an empty result, which leaves result null for the caller.
            if (cursor.moveToFirst()) {
                final String tmp;
                // getString returns null for a NULL column, so the text fields need no isNull
                // check.
                tmp = cursor.getString(columnIndexOrThrow_1);
                final Integer tmp_1;
                // Numeric columns are tested with isNull first because getInt reads NULL as 0,
                // which would turn an unset value into zero.
                if (cursor.isNull(columnIndexOrThrow_2)) {
                    tmp_1 = null;
                } else {tmp_1 = cursor.getInt(columnIndexOrThrow_2);}
                final String tmp_3;
                tmp_3 = cursor.getString(columnIndexOrThrow_3);
                final String tmp_4;
                tmp_4 = cursor.getString(columnIndexOrThrow_4);
                final String tmp_5;
                tmp_5 = cursor.getString(columnIndexOrThrow_5);
                final String tmp_6;
                tmp_6 = cursor.getString(columnIndexOrThrow_17);
                final Integer tmp_7;
                // is_cloud goes back to a Boolean: stored 1 gives true, 0 gives false, NULL gives
                // null, and any other nonzero value such as 2 also gives true.
                if (cursor.isNull(columnIndexOrThrow_18)) {
                    tmp_7 = null;
                } else {tmp_7 = cursor.getInt(columnIndexOrThrow_18);}
                final Boolean tmp_8;
                if (tmp_7 == null) {
                    tmp_8 = null;
                } else {tmp_8 = tmp_7 != 0;}
                final String tmp_9;
                tmp_9 = cursor.getString(columnIndexOrThrow_19);
                // The constructor receives, in order, user_name, url, password,
                // is_notification_enabled, user_cookies, is_cloud, account_id and user_key; every
                // other column is filled through setters after construction.
                result = new UserInfoModel(tmp_5,tmp,tmp_3,tmp_1,tmp_6,tmp_8,tmp_9,tmp_4);
                final Integer tmp_10;
                // userId is read into an Integer so a NULL key reaches the model as null rather
                // than 0.
                if (cursor.isNull(columnIndexOrThrow)) {
                    tmp_10 = null;
                } else {tmp_10 = cursor.getInt(columnIndexOrThrow);}
                result.setUserId(tmp_10);
                result.setUserAvatar(cursor.getString(columnIndexOrThrow_6));
                result.setUserDisplayName(cursor.getString(columnIndexOrThrow_7));
                result.setUserEmail(cursor.getString(columnIndexOrThrow_8));
                final Integer tmp_11;
                // The remaining Boolean flags use the same 1, 0 or NULL decoding as is_cloud
                // before reaching their setters.
                if (cursor.isNull(columnIndexOrThrow_9)) {
                    tmp_11 = null;
                } else {tmp_11 = cursor.getInt(columnIndexOrThrow_9);}
                final Boolean tmp_12;
                if (tmp_11 == null) {
                    tmp_12 = null;
                } else {tmp_12 = tmp_11 != 0;}
                result.setCanChangePassword(tmp_12);
                final Integer tmp_13;
                if (cursor.isNull(columnIndexOrThrow_10)) {
                    tmp_13 = null;
                } else {tmp_13 = cursor.getInt(columnIndexOrThrow_10);}
                final Boolean tmp_14;
                if (tmp_13 == null) {
                    tmp_14 = null;
                } else {tmp_14 = tmp_13 != 0;}
                result.setCanUpdateUser(tmp_14);
                // Each count keeps its NULL as null instead of zero, matching how the binders
                // wrote it.
                if (cursor.isNull(columnIndexOrThrow_11)) {
                    result.setAllOpenRequestsCount(null);
                } else {result.setAllOpenRequestsCount(cursor.getInt(columnIndexOrThrow_11));}
                if (cursor.isNull(columnIndexOrThrow_12)) {
                    result.setPendingApprovalsCount(null);
                } else {result.setPendingApprovalsCount(cursor.getInt(columnIndexOrThrow_12));}
                if (cursor.isNull(columnIndexOrThrow_13)) {
                    result.setApprovalsCount(null);
                } else {result.setApprovalsCount(cursor.getInt(columnIndexOrThrow_13));}
                result.setNotificationType(cursor.getString(columnIndexOrThrow_14));
                final Integer tmp_15;
                if (cursor.isNull(columnIndexOrThrow_15)) {
                    tmp_15 = null;
                } else {tmp_15 = cursor.getInt(columnIndexOrThrow_15);}
                final Boolean tmp_16;
                if (tmp_15 == null) {
                    tmp_16 = null;
                } else {tmp_16 = tmp_15 != 0;}
                result.setCanAdministerJIRA(tmp_16);
                final Integer tmp_17;
                if (cursor.isNull(columnIndexOrThrow_16)) {
                    tmp_17 = null;
                } else {tmp_17 = cursor.getInt(columnIndexOrThrow_16);}
                final Boolean tmp_18;
                if (tmp_17 == null) {
                    tmp_18 = null;
                } else {tmp_18 = tmp_17 != 0;}
                result.setAgentForPortal(tmp_18);
            } else {result = null;}
            return result;
        } finally {
            // The cursor is closed before the pooled statement is released, and both steps run
            // even when a column lookup above throws.
            cursor.close();
            statement.release();
        }
    }
}

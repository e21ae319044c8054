/*
 * Room DAO over the user_info table, where the app keeps the signed-in user's record.
 */
package Utils;

import Models.UserInfoModel;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

/**
 * Access to the stored user. Declared in Java so Kotlin callers can read the user both as
 * getUser() and as the property user. UserInfoInterface_Impl holds the statements.
 */
@Dao
public interface UserInfoInterface {
    /**
     * Several users can be given in one call. With Room's default conflict strategy, an existing
     * primary key makes the insert throw.
     */
    @Insert
    void insertUser(UserInfoModel... item);

    /**
     * Delete and update match the row by the entity's primary key, so a model with no matching row
     * changes nothing.
     */
    @Delete
    void delete(UserInfoModel item);

    @Update
    void updateUser(UserInfoModel item);

    /** The first stored row, or null when no user is stored. */
    @Query("SELECT * FROM user_info")
    UserInfoModel getUser();
}

/*
 * Room database declaration at schema version 1 with the UserInfoModel entity; callers reach its
 * table only through userDao.
 */
package Utils

import Models.UserInfoModel
import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * The app's database, opened under the name "user_info". Its one table holds the signed-in user.
 */
@Database(entities = [UserInfoModel::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun userDao(): UserInfoInterface
}

package me.melvinor.smsgateway.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RoomDatabase
import me.melvinor.smsgateway.data.entities.Message
import me.melvinor.smsgateway.domain.ProcessingState

@Database(entities = [Message::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun messagesDao(): MessagesDao
}

data class StateCount(val state: ProcessingState, val count: Int)

@Dao
interface MessagesDao {
    /** Gives -1 for a message that is already kept. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(message: Message): Long

    @Query("UPDATE message SET state = :state WHERE id = :id")
    suspend fun updateState(id: String, state: ProcessingState)

    @Query("SELECT * FROM message WHERE id = :id")
    fun get(id: String): LiveData<Message?>

    @Query("SELECT * FROM message WHERE :state IS NULL OR state = :state ORDER BY createdAt DESC, id LIMIT :limit")
    fun select(state: ProcessingState?, limit: Int): LiveData<List<Message>>

    @Query("SELECT state, COUNT(*) AS count FROM message GROUP BY state")
    fun countByState(): LiveData<List<StateCount>>

    @Query("SELECT COUNT(*) FROM message WHERE createdAt >= :since")
    suspend fun countSince(since: Long): Int
}

/*
 * Room access to pages: insert overwrites any row with the same id, and lookup returns one page or
 * null.
 */
package page;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface PageDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertPage(Page page);

    @Query("SELECT * FROM Page WHERE id = :id")
    Page getPage(String id);
}

/*
 * Declares the Room database for the `Page` table and exposes its DAO.
 */
package threads.server.core.pages;

import androidx.room.RoomDatabase;

import page.PageDao;

public abstract class PageDatabase extends RoomDatabase {

    public abstract PageDao pageDao();

}

package com.beltatra.db;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.util.LongSparseArray;
import android.util.LruCache;

import com.beltatra.model.AppConfig;
import com.beltatra.model.Team;
import com.beltatra.net.LoginSession;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Process-wide cache of Team objects keyed by team id, backed by the "team" table. The LRU holds
 * strong references up to cacheSize. weakRefs also tracks every team put in, so a team evicted
 * from the LRU stays reachable here while something else still holds it.
 */
public final class TeamCache
{
  private static TeamCache instance = new TeamCache();
  public Context context;
  private TeamDatabase dbHelper;
  public ExecutorService executor = Executors.newSingleThreadExecutor();
  public final Object lock = new Object();
  public LruCache<Long, Team> cache;
  public LongSparseArray<WeakReference<Team>> weakRefs;
  private Handler handler;
  public int cacheSize;

  public static TeamCache getInstance()
  {
    return instance;
  }

  private TeamCache()
  {
    this.weakRefs = new LongSparseArray();

    // new Handler() binds to the Looper of the thread running this constructor, which is the
    // thread that first initializes the class. DbTask posts land on that thread.
    this.handler = new Handler();
  }

  private void init(Context paramContext)
  {
    this.context = paramContext;
    // Cache capacity scales with the heap limit in MB
    long l = Runtime.getRuntime().maxMemory() / 1024L / 1024L;
    // For example, a 256 MB heap limit gives 800 entries, and anything above 384 MB gives 1600.
    this.cacheSize = (l <= 16L ? 50 :
      l <= 32L ? 100 :
      l <= 64L ? 200 :
      l <= 128L ? 400 :
      l <= 192L ? 600 :
      l <= 256L ? 800 :
      l <= 384L ? 1200 : 1600);
    // sizeOf returns 1, so the capacity counts entries, not bytes.
    this.cache = new LruCache<Long, Team>(this.cacheSize)
    {
      protected final int sizeOf(Long paramAnonymousLong, Team paramAnonymousTeam)
      {
        return 1;
      }

      private int defaultSize()
      {
        return 1;
      }
    };
  }

  /**
   * Returns the cached team. On a miss it reads the database only when paramBoolean is true. The
   * lock is released during queryTeam, so two threads missing the same id may both query, and the
   * later put replaces the earlier instance.
   */
  private Team loadTeam(long paramLong, boolean paramBoolean)
  {
    Team localTeam1;
    synchronized (this.lock)
    {
      localTeam1 = this.cache.get(Long.valueOf(paramLong));
      if (localTeam1 != null)
        return localTeam1;
      WeakReference localWeakReference = (WeakReference)this.weakRefs.get(paramLong);
      localTeam1 = localWeakReference == null ? null : (Team)localWeakReference.get();
      if (localTeam1 != null)
      {
        this.cache.put(Long.valueOf(paramLong), localTeam1);
        return localTeam1;
      }
    }

    // queryTeam calls back here with false, and this return keeps that call from going to the
    // database again.
    if (!paramBoolean)
      return null;
    localTeam1 = instance.queryTeam(paramLong);
    if (localTeam1 != null)
      synchronized (this.lock)
      {
        this.cache.put(Long.valueOf(paramLong), localTeam1);
        this.weakRefs.put(paramLong, new WeakReference(localTeam1));
      }
    return localTeam1;
  }

  private void clearCache()
  {
    synchronized (this.lock)
    {
      this.cache.evictAll();
      this.weakRefs.clear();
    }
  }

  /**
   * Cache entries go at once. The row is deleted later on the single-thread executor, so deletes
   * run in submission order. The helper is captured now, so a later account switch does not
   * redirect the delete.
   */
  private void removeTeam(Team paramTeam)
  {
    if (paramTeam == null)
      return;
    synchronized (this.lock)
    {
      this.cache.remove(Long.valueOf(paramTeam.getId()));
      this.weakRefs.remove(paramTeam.getId());
    }
    if (paramTeam != null)
    {
      final TeamDatabase localTeamDatabase = getDbHelper();
      this.executor.execute(new TeamCache.DbTask()
      {
        protected final Object doInBackground()
        {
          localTeamDatabase.lockWrite();
          SQLiteDatabase localSQLiteDatabase = localTeamDatabase.openWritable();
          try
          {
            localSQLiteDatabase.delete("team", "teamID = ?", new String[] { String.valueOf(paramTeam.getId()) });
          }
          finally
          {
            localTeamDatabase.unlockWrite();
          }
          return null;
        }

        protected final void onDone()
        {
        }
      });
    }
  }

  /**
   * Iterates without the lock. Only teams still strongly reachable get their remark cleared;
   * entries whose referent was collected are skipped.
   */
  private void clearRemarks()
  {
    for (int i = 0; i < this.weakRefs.size(); i++)
    {
      WeakReference localWeakReference = (WeakReference)this.weakRefs.valueAt(i);
      if ((localWeakReference == null) || (localWeakReference.get() == null))
        continue;
      ((Team)localWeakReference.get()).setRemark("");
    }
  }

  /**
   * Never returns null when paramBoolean is true. A missing team becomes a placeholder carrying
   * only its id, which is cached but not written to the database.
   */
  public final Team getOrCreateTeam(long paramLong, boolean paramBoolean)
  {
    Team localTeam = loadTeam(paramLong, true);
    if (localTeam == null)
      if (paramBoolean)
      {
        localTeam = new Team();
        localTeam.setId(paramLong);
        synchronized (this.lock)
        {
          this.cache.put(Long.valueOf(paramLong), localTeam);
          this.weakRefs.put(paramLong, new WeakReference(localTeam));
        }
      }
      else
      {
        localTeam = null;
      }
    return localTeam;
  }

  /**
   * Rebuilds the helper whenever the login server URL or session user id differs from the ones it
   * was built with, so reads and writes follow the current account.
   */
  public final TeamDatabase getDbHelper()
  {
    if ((this.dbHelper == null) || (!this.dbHelper.owner.equals(AppConfig.getLoginServerUrl(this.context))) || (this.dbHelper.ownerId != LoginSession.getInstance().userId))
      this.dbHelper = new TeamDatabase(this.context, AppConfig.getLoginServerUrl(this.context), LoginSession.getInstance().userId);
    return this.dbHelper;
  }

  /**
   * Writes only when there is something new. It is skipped for null, nameless or save-locked
   * teams, and when neither the name flag nor the info hash changed.
   */
  private void saveTeam(Team paramTeam)
  {
    if ((paramTeam == null) || (paramTeam.getName() == null) || (paramTeam.getName().length() == 0) || (paramTeam.isLockSaveDB()))
      return;
    // str1 is read before toJSONString(). A hash that differs afterwards is what marks the JSON as
    // changed and causes teamInfo to be written.
    String str1 = paramTeam.getLastInfoMD5();
    String str2 = paramTeam.toJSONString();
    if ((!paramTeam.isNameChanged()) && (str1.equals(paramTeam.getLastInfoMD5())))
      return;
    TeamDatabase localTeamDatabase = getDbHelper();
    localTeamDatabase.lockWrite();
    try
    {
      // i is 1 when no row exists, so teamID is put only for inserts.
      int i = existsTeam(paramTeam.getId()) ? 0 : 1;
      ContentValues localContentValues = new ContentValues();
      if (i != 0)
        localContentValues.put("teamID", Long.valueOf(paramTeam.getId()));
      if (!str1.equals(paramTeam.getLastInfoMD5()))
        localContentValues.put("teamInfo", str2);
      if (paramTeam.isNameChanged())
      {
        localContentValues.put("teamName", paramTeam.getName());
        localContentValues.put("teamShortName", paramTeam.getShortName());
        localContentValues.put("teamPinyin", paramTeam.getNamePinYin());
        localContentValues.put("teamOrder", Double.valueOf(paramTeam.getOrder()));
      }
      SQLiteDatabase localSQLiteDatabase = localTeamDatabase.openWritable();
      if (i != 0)
        try
        {
          // If insert throws, the same values are written with an update on the team id instead.
          localSQLiteDatabase.insert("team", null, localContentValues);
        }
        catch (Exception localException)
        {
          localSQLiteDatabase.update("team", localContentValues, "teamID = ?", new String[] { String.valueOf(paramTeam.getId()) });
        }
      else
        localSQLiteDatabase.update("team", localContentValues, "teamID = ?", new String[] { String.valueOf(paramTeam.getId()) });
      // Reached only after a write returns. If the write throws, the flag stays set and the next
      // save writes the name columns again.
      paramTeam.setNameChanged(false);
    }
    finally
    {
      localTeamDatabase.unlockWrite();
    }
  }

  /**
   * Returns null when no row exists. A cached instance is reused and overwritten in place, so
   * existing holders see the database values. The result is not added to the cache here.
   */
  private Team queryTeam(long paramLong)
  {
    String[] arrayOfString = { String.valueOf(paramLong) };
    Team localTeam = null;

    TeamDatabase localTeamDatabase = getDbHelper();
    localTeamDatabase.lockRead();
    try
    {
      SQLiteDatabase localSQLiteDatabase = getDbHelper().openReadable();
      Cursor localCursor = localSQLiteDatabase.query("team", null, "teamID = ?", arrayOfString, null, null, null);
      try
      {
        if (localCursor.moveToNext())
        {
          try
          {
            localTeam = loadTeam(paramLong, false);
            if (localTeam == null)
            {
              localTeam = new Team();
              localTeam.setId(paramLong);
            }
            localTeam.fromJSONString(localCursor.getString(localCursor.getColumnIndex("teamInfo")));
            localTeam.setName(localCursor.getString(localCursor.getColumnIndex("teamName")));
            localTeam.setShortName(localCursor.getString(localCursor.getColumnIndex("teamShortName")));
            localTeam.setNamePinYin(localCursor.getString(localCursor.getColumnIndex("teamPinyin")));
            localTeam.setOrder(localCursor.getDouble(localCursor.getColumnIndex("teamOrder")));
            localTeam.setNameChanged(false);
          }
          catch (Exception localException)
          {
            // A failing column read or JSON parse is only logged, and the team may be returned
            // partially filled.
            localException.printStackTrace();
          }
        }
      }
      finally
      {
        if (localCursor != null)
          localCursor.close();
      }
    }
    finally
    {
      localTeamDatabase.unlockRead();
    }

    return localTeam;
  }

  /**
   * True when at least one row has this id. It takes the read lock itself.
   */
  public final boolean existsTeam(long paramLong)
  {
    String[] arrayOfString = { String.valueOf(paramLong) };
    Cursor localCursor = null;

    TeamDatabase localTeamDatabase = getDbHelper();
    localTeamDatabase.lockRead();
    try
    {
      SQLiteDatabase localSQLiteDatabase = localTeamDatabase.openReadable();
      try
      {
        localCursor = localSQLiteDatabase.rawQuery("SELECT teamID FROM team WHERE teamID = ?", arrayOfString);
        boolean bool = localCursor.moveToNext();
        return bool;
      }
      finally
      {
        if (localCursor != null)
          localCursor.close();
      }
    }
    finally
    {
      localTeamDatabase.unlockRead();
    }
  }

  /**
   * Does the same database delete as removeTeam but leaves the cache entries in place.
   */
  private void deleteTeamAsync(Team paramTeam)
  {
    if (paramTeam == null)
      return;
    final TeamDatabase localTeamDatabase = getDbHelper();
    this.executor.execute(new TeamCache.DbTask()
    {
      protected final Object doInBackground()
      {
        localTeamDatabase.lockWrite();
        SQLiteDatabase localSQLiteDatabase = localTeamDatabase.openWritable();
        try
        {
          localSQLiteDatabase.delete("team", "teamID = ?", new String[] { String.valueOf(paramTeam.getId()) });
        }
        finally
        {
          localTeamDatabase.unlockWrite();
        }
        return null;
      }

      protected final void onDone()
      {
      }
    });
  }

  /**
   * The LRU of teams, counting entries (sizeOf 1) rather than bytes.
   */
  public final class TeamLruCache extends LruCache<Long, Team>
  {
    public TeamLruCache(int paramInt)
    {
      super(paramInt);
    }

    protected final int sizeOf(Long paramLong, Team paramTeam)
    {
      return 1;
    }
  }

  public static abstract interface TaskCallback
  {
    public abstract void call();
  }

  abstract class DbTask
    implements Runnable
  {
    DbTask()
    {
    }

    /**
     * doInBackground runs on the executor thread. The post then reaches the handler's thread.
     */
    public void run()
    {
      doInBackground();
      TeamCache.this.handler.post(new Runnable()
      {
        public final void run()
        {
        }
      });
    }

    private void postResult(Object paramObject)
    {
      TeamCache.this.handler.post(new Runnable()
      {
        public final void run()
        {
        }
      });
    }

    protected abstract Object doInBackground();

    protected abstract void onDone();
  }
}

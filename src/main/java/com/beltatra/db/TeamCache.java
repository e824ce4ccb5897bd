/*
 * Keeps Team objects in memory and stores them in a "team" table of a database chosen per login
 * server and user. Lookups check a strong LruCache first, then a LongSparseArray of weak
 * references that still finds a team evicted from the LRU while other code holds it, and only then
 * read the database through queryTeam. The two maps are guarded by one shared lock, database
 * access by the helper's read and write locks, and deletes are queued on a single-thread executor.
 * The cache is created only in init, so init must run before any lookup.
 */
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

public final class TeamCache
{
  /**
   * Created eagerly at class load; the constructor's no-argument Handler binds to the Looper of
   * that loading thread.
   */
  private static TeamCache instance = new TeamCache();
  public Context context;
  private TeamDatabase dbHelper;
  /**
   * One worker thread, so queued deletes run one at a time in the order they were submitted.
   */
  public ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Guards cache and weakRefs as a pair; every put into one is made under it together with the
   * other.
   */
  public final Object lock = new Object();
  public LruCache<Long, Team> cache;
  public LongSparseArray<WeakReference<Team>> weakRefs;
  private Handler handler;
  /**
   * A count of teams, not bytes, since sizeOf returns 1 per entry.
   */
  public int cacheSize;

  public static TeamCache getInstance()
  {
    return instance;
  }

  private TeamCache()
  {
    this.weakRefs = new LongSparseArray();

    this.handler = new Handler();
  }

  private void init(Context ctx)
  {
    this.context = ctx;
    // Cache capacity scales with the heap limit in MB
    long heapLimitMb = Runtime.getRuntime().maxMemory() / 1024L / 1024L;
    // Example: a 192 MB heap limit gives 600 entries, 200 MB gives 800, and anything above 384 MB
    // gives 1600.
    this.cacheSize = (heapLimitMb <= 16L ? 50 :
      heapLimitMb <= 32L ? 100 :
      heapLimitMb <= 64L ? 200 :
      heapLimitMb <= 128L ? 400 :
      heapLimitMb <= 192L ? 600 :
      heapLimitMb <= 256L ? 800 :
      heapLimitMb <= 384L ? 1200 : 1600);
    this.cache = new LruCache<Long, Team>(this.cacheSize)
    {
      protected final int sizeOf(Long key, Team value)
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
   * Returns the cached team. On a miss it reads the database only when queryDb is true. The
   * lock is released during queryTeam, so two threads missing the same id may both query, and the
   * later put replaces the earlier instance.
   */
  private Team loadTeam(long teamId, boolean queryDb)
  {
    Team team;
    synchronized (this.lock)
    {
      team = this.cache.get(Long.valueOf(teamId));
      if (team != null)
        return team;
      // A live weak hit is put back into the LRU so it becomes strongly held again.
      WeakReference ref = (WeakReference)this.weakRefs.get(teamId);
      team = ref == null ? null : (Team)ref.get();
      if (team != null)
      {
        this.cache.put(Long.valueOf(teamId), team);
        return team;
      }
    }

    // queryTeam calls this with false to reuse an in-memory instance without starting another
    // database read.
    if (!queryDb)
      return null;
    // Runs outside the lock, so a slow database read does not block other lookups.
    team = instance.queryTeam(teamId);
    if (team != null)
      synchronized (this.lock)
      {
        this.cache.put(Long.valueOf(teamId), team);
        this.weakRefs.put(teamId, new WeakReference(team));
      }
    return team;
  }

  /**
   * Clears memory only; rows in the database stay.
   */
  private void clearCache()
  {
    synchronized (this.lock)
    {
      this.cache.evictAll();
      this.weakRefs.clear();
    }
  }

  /**
   * Drops the team from both maps at once, while its row is removed later on the executor,
   * possibly after this returns.
   */
  private void removeTeam(Team team)
  {
    if (team == null)
      return;
    synchronized (this.lock)
    {
      this.cache.remove(Long.valueOf(team.getId()));
      this.weakRefs.remove(team.getId());
    }
    if (team != null)
    {
      // The helper is captured now, so the delete goes to the database of the login current at
      // call time.
      final TeamDatabase helper = getDbHelper();
      this.executor.execute(new TeamCache.DbTask()
      {
        protected final Object doInBackground()
        {
          helper.lockWrite();
          try
          {
            SQLiteDatabase db = helper.openWritable();
            db.delete("team", "teamID = ?", new String[] { String.valueOf(team.getId()) });
          }
          finally
          {
            helper.unlockWrite();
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
   * Every team put in the cache also gets a weak entry, so this reaches all cached teams plus
   * evicted ones still alive elsewhere.
   */
  private void clearRemarks()
  {
    for (int i = 0; i < this.weakRefs.size(); i++)
    {
      WeakReference ref = (WeakReference)this.weakRefs.valueAt(i);
      if ((ref == null) || (ref.get() == null))
        continue;
      ((Team)ref.get()).setRemark("");
    }
  }

  /**
   * Never returns null when create is true. A missing team becomes a placeholder carrying
   * only its id, which is cached but not written to the database.
   */
  public final Team getOrCreateTeam(long teamId, boolean create)
  {
    Team team = loadTeam(teamId, true);
    if (team == null)
      if (create)
      {
        team = new Team();
        team.setId(teamId);
        // The placeholder goes into both maps, so later lookups return this same instance instead
        // of querying again.
        synchronized (this.lock)
        {
          this.cache.put(Long.valueOf(teamId), team);
          this.weakRefs.put(teamId, new WeakReference(team));
        }
      }
      else
      {
        team = null;
      }
    return team;
  }

  public final TeamDatabase getDbHelper()
  {
    // A differing server URL or user id builds a new helper, so each login reads and writes its
    // own database.
    if ((this.dbHelper == null) || (!this.dbHelper.owner.equals(AppConfig.getLoginServerUrl(this.context))) || (this.dbHelper.ownerId != LoginSession.getInstance().userId))
      this.dbHelper = new TeamDatabase(this.context, AppConfig.getLoginServerUrl(this.context), LoginSession.getInstance().userId);
    return this.dbHelper;
  }

  private void saveTeam(Team team)
  {
    // Teams with no name, or flagged by isLockSaveDB, are never written.
    if ((team == null) || (team.getName() == null) || (team.getName().length() == 0) || (team.isLockSaveDB()))
      return;
    // oldInfoMd5 is read before toJSONString(). A hash that differs afterwards is what marks the
    // JSON as changed and causes teamInfo to be written.
    String oldInfoMd5 = team.getLastInfoMD5();
    String json = team.toJSONString();
    if ((!team.isNameChanged()) && (oldInfoMd5.equals(team.getLastInfoMD5())))
      return;
    TeamDatabase helper = getDbHelper();
    helper.lockWrite();
    try
    {
      // needsInsert is 1 when no row exists, so teamID is put only for inserts.
      int needsInsert = existsTeam(team.getId()) ? 0 : 1;
      ContentValues values = new ContentValues();
      if (needsInsert != 0)
        values.put("teamID", Long.valueOf(team.getId()));
      if (!oldInfoMd5.equals(team.getLastInfoMD5()))
        values.put("teamInfo", json);
      if (team.isNameChanged())
      {
        values.put("teamName", team.getName());
        values.put("teamShortName", team.getShortName());
        values.put("teamPinyin", team.getNamePinYin());
        values.put("teamOrder", Double.valueOf(team.getOrder()));
      }
      SQLiteDatabase db = helper.openWritable();
      if (needsInsert != 0)
        try
        {
          // If the insert throws, the same values are written as an update of the row with this
          // id.
          db.insert("team", null, values);
        }
        catch (Exception e)
        {
          db.update("team", values, "teamID = ?", new String[] { String.valueOf(team.getId()) });
        }
      else
        db.update("team", values, "teamID = ?", new String[] { String.valueOf(team.getId()) });
      // Cleared only after the write, so an exception leaves the flag set and the next save writes
      // the name columns again.
      team.setNameChanged(false);
    }
    finally
    {
      helper.unlockWrite();
    }
  }

  /**
   * Fills the in-memory instance when one exists, so holders of it see the stored fields; a parse
   * exception is printed and the partly filled team is still returned.
   */
  private Team queryTeam(long teamId)
  {
    String[] selectionArgs = { String.valueOf(teamId) };
    Team team = null;

    TeamDatabase helper = getDbHelper();
    helper.lockRead();
    try
    {
      SQLiteDatabase db = getDbHelper().openReadable();
      Cursor cursor = db.query("team", null, "teamID = ?", selectionArgs, null, null, null);
      try
      {
        if (cursor.moveToNext())
        {
          try
          {
            team = loadTeam(teamId, false);
            if (team == null)
            {
              team = new Team();
              team.setId(teamId);
            }
            // The JSON is applied first, and the column values after it set the name, short name,
            // pinyin and order.
            team.fromJSONString(cursor.getString(cursor.getColumnIndex("teamInfo")));
            team.setName(cursor.getString(cursor.getColumnIndex("teamName")));
            team.setShortName(cursor.getString(cursor.getColumnIndex("teamShortName")));
            team.setNamePinYin(cursor.getString(cursor.getColumnIndex("teamPinyin")));
            team.setOrder(cursor.getDouble(cursor.getColumnIndex("teamOrder")));
            team.setNameChanged(false);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }
      finally
      {
        if (cursor != null)
          cursor.close();
      }
    }
    finally
    {
      helper.unlockRead();
    }

    return team;
  }

  /**
   * True when at least one row has this id; takes only the read lock.
   */
  public final boolean existsTeam(long teamId)
  {
    String[] selectionArgs = { String.valueOf(teamId) };
    Cursor cursor = null;

    TeamDatabase helper = getDbHelper();
    helper.lockRead();
    try
    {
      SQLiteDatabase db = helper.openReadable();
      try
      {
        cursor = db.rawQuery("SELECT teamID FROM team WHERE teamID = ?", selectionArgs);
        return cursor.moveToNext();
      }
      finally
      {
        if (cursor != null)
          cursor.close();
      }
    }
    finally
    {
      helper.unlockRead();
    }
  }

  /**
   * Queues the same delete as removeTeam but leaves both in-memory maps untouched.
   */
  private void deleteTeamAsync(Team team)
  {
    if (team == null)
      return;
    final TeamDatabase helper = getDbHelper();
    this.executor.execute(new TeamCache.DbTask()
    {
      protected final Object doInBackground()
      {
        helper.lockWrite();
        try
        {
          SQLiteDatabase db = helper.openWritable();
          db.delete("team", "teamID = ?", new String[] { String.valueOf(team.getId()) });
        }
        finally
        {
          helper.unlockWrite();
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
    public TeamLruCache(int maxSize)
    {
      super(maxSize);
    }

    protected final int sizeOf(Long key, Team value)
    {
      return 1;
    }
  }

  public static abstract interface TaskCallback
  {
    public abstract void call();
  }

  /**
   * doInBackground runs on the executor thread, and run then posts a Runnable to the Handler's
   * thread.
   */
  abstract class DbTask
    implements Runnable
  {
    DbTask()
    {
    }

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

    private void postResult(Object result)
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

package com.beltatra.db;

import com.beltatra.model.Team;

/**
 * Deletes a team's row. It runs on the cache's single-thread executor, after the caller has
 * already dropped the team from the cache.
 */
public final class TeamDeleteTask implements Runnable
{
  private final TeamDatabase dbHelper;
  private final Team team;

  public TeamDeleteTask(TeamCache teamCache, TeamDatabase dbHelper, Team team)
  {
    this.dbHelper = dbHelper;
    this.team = team;
  }

  public final void run()
  {
    this.dbHelper.lockWrite();
    try
    {
      this.dbHelper.openWritable().delete("team", "teamID = ?", new String[] { String.valueOf(this.team.getId()) });
    }
    finally
    {
      this.dbHelper.unlockWrite();
    }
  }
}

package com.lansanix.last.survivor.zombie.survival.games.apocalypse.rpg.open.world.adventure.action.shooting.pro;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lansanix.last.survivor.zombie.survival.games.apocalypse.rpg.open.world.adventure.action.shooting.pro";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 151;
  public static final String VERSION_NAME = "1.0.1";
}

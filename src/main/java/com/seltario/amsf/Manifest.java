package com.seltario.amsf;

public final class Manifest {
  public static final class permission {
    /**
     * The permission name uses the com.seltario.arm application id, not this class's package.
     */
    public static final String C2D_MESSAGE = "com.seltario.arm.permission.C2D_MESSAGE";
  }
}

/*
 * Holds the app's custom permission names as string constants in a nested class, so other code can
 * refer to each permission by field instead of repeating the literal; nothing here runs or changes
 * at runtime.
 */
package com.mivania.mingyuanwisdomspace;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.mivania.mingyuanwisdomspace.permission.C2D_MESSAGE";
    public static final String MESSAGE="com.mivania.mingyuanwisdomspace.push.permission.MESSAGE";
    public static final String MIPUSH_RECEIVE="com.mivania.mingyuanwisdomspace.permission.MIPUSH_RECEIVE";
    public static final String PROCESS_PUSH_MSG="com.mivania.mingyuanwisdomspace.permission.PROCESS_PUSH_MSG";
    public static final String PUSH_PROVIDER="com.mivania.mingyuanwisdomspace.permission.PUSH_PROVIDER";
    public static final String PUSH_WRITE_PROVIDER="com.mivania.mingyuanwisdomspace.permission.PUSH_WRITE_PROVIDER";
  }
}

/*
 * Holds custom permission names under the app package as constants, for use in place of literal
 * strings.
 */
package com.seltavan.taskmanagement;

public final class Manifest {
    
    
    public static final class permission {
      
      public static final String C2D_MESSAGE="com.seltavan.taskmanagement.permission.C2D_MESSAGE";
      
      public static final String RECEIVE_ADM_MESSAGE="com.seltavan.taskmanagement.permission.RECEIVE_ADM_MESSAGE";
    }
}

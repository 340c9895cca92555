/*
 * Three orders for DVR lists, stored by name in Settings.
 */
package com.evvavio.library.setting;

public enum SortType { TIME, AZ, ZA }

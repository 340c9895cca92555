// Stand-in for the AppUpdater library's Display enum (com.github.javiersantos:appupdater, not served here).
package com.github.javiersantos.appupdater.enums;

public enum Display {
	DIALOG
}

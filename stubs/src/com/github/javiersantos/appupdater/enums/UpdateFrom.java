// Stand-in for the AppUpdater library's UpdateFrom enum (com.github.javiersantos:appupdater, not served here).
package com.github.javiersantos.appupdater.enums;

public enum UpdateFrom {
	GOOGLE_PLAY
}

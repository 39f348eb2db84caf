// Stand-in for Play Core's InstallStatus constants.
package com.google.android.play.core.install.model;

public interface InstallStatus {
    int UNKNOWN = 0;
    int DOWNLOADED = 11;
}

// Stand-in for Play Core's InstallState: the state of an update install.
package com.google.android.play.core.install;

public interface InstallState {
    int installStatus();
}

/*
 * Receives a result packed in a Bundle; OpenFileDialog passes the chosen path this way.
 */
package com.ic70.kkplayer.kkplayer;

import android.os.Bundle;

public interface CallbackBundle {
    void callback(Bundle bundle);
}

/*
 * Runnable whose run forwards to a target that set can swap later; a default-constructed link must
 * get a target before run is called.
 */
package net.obralix.psui;

import androidx.annotation.NonNull;

//
// Runnable that delegates to a replaceable target.
//
class RLink implements Runnable {
    private Runnable link;

    public RLink() {
    }

    public RLink(@NonNull Runnable link ) {
        this.set( link );
    }

    void set(@NonNull Runnable link) {
        this.link = link;
    }

    @Override
    public void run() {
        link.run();
    }
}

/*
 * Records which relay peer granted a slot and when it ends, in epoch milliseconds as
 * Server.reserve reads them from the hop answer; toString prints that time as a Date.
 */
package net;

import java.util.Date;

import model.Response;

/**
 * A slot that a relay peer keeps for this node until its expiry.
 */
public class Reservation {
    private final Response peer;
    private final long expire;

    public Reservation(Response peer, long expire) {
        this.peer = peer;
        this.expire = expire;
    }

    public long getExpire() {
        return expire;
    }

    @Override
    public String toString() {
        return "Reservation{peer=" + peer + ", expire=" + new Date(expire) + "}";
    }
}

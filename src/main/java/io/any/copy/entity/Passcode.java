package io.any.copy.entity;

/**
 * The single row of the CODE table: the salted PIN hash, its salt, the lock interval in minutes, a
 * counter and the status (1 active, 0 inactive). A fresh passcode has an empty PIN and is inactive.
 */
public class Passcode {

    private long id;
    private int interval;
    private int count;
    private String pin = "";
    private long salt;
    private int status;

    public Passcode() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public long getSalt() {
        return salt;
    }

    public void setSalt(long salt) {
        this.salt = salt;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isActive() {
        return status == 1;
    }
}

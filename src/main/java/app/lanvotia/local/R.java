package app.lanvotia.local;

public final class R {
    public static final class drawable {
        public static final int logo = 2130771968;
    }
}

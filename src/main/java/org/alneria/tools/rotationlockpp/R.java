package org.alneria.tools.rotationlockpp;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_locked=0x7f020000;
        public static final int ic_stat_locked=0x7f020001;
        public static final int ic_stat_unlocked=0x7f020002;
        public static final int ic_unlocked=0x7f020003;
    }
    public static final class string {
        public static final int accelerometer_rotation_is_not_supported=0x7f030004;
        public static final int app_name=0x7f030000;
        public static final int landscape_orientation_locked=0x7f030003;
        public static final int portrait_orientation_locked=0x7f030002;
        public static final int portrait_orientation_unlocked=0x7f030001;
    }
}

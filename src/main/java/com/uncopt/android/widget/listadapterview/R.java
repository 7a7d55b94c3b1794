package com.uncopt.android.widget.listadapterview;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int bar_height = 2130903042;
        public static final int bottom_bar = 2130903043;
        public static final int cell_height = 2130903052;
        public static final int cell_min_width = 2130903053;
        public static final int glow_bottom = 2130903067;
        public static final int glow_top = 2130903068;
        public static final int row_height = 2130903084;
        public static final int scrollbar_handle = 2130903086;
        public static final int top_bar = 2130903088;
    }

    public static final class drawable {
        private drawable() {}

        public static final int default_glow_bottom = 2131165225;
        public static final int default_glow_top = 2131165226;
        public static final int default_scrollbar_handle = 2131165227;
        public static final int overscroll_glow_holo = 2131166475;
        public static final int scrollbar_handle_holo = 2131166633;
    }

    public static final class dimen {
        private dimen() {}

        public static final int default_bar_height = 2131099678;
        public static final int default_cell_height = 2131099679;
        public static final int default_row_height = 2131099680;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] ListAdapterView = {
                2130903042, 2130903043, 2130903052, 2130903053, 2130903067,
                2130903068, 2130903084, 2130903086, 2130903088
        };
        public static final int ListAdapterView_bar_height = 0;
        public static final int ListAdapterView_bottom_bar = 1;
        public static final int ListAdapterView_cell_height = 2;
        public static final int ListAdapterView_cell_min_width = 3;
        public static final int ListAdapterView_glow_bottom = 4;
        public static final int ListAdapterView_glow_top = 5;
        public static final int ListAdapterView_row_height = 6;
        public static final int ListAdapterView_scrollbar_handle = 7;
        public static final int ListAdapterView_top_bar = 8;
    }
}

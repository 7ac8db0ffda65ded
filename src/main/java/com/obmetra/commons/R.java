package com.obmetra.commons;

public final class R {
    private R() {}
    
    public static final class id {
    	private id() {}
    	public static final int question = 0x7f080183;
    	public static final int input = 0x7f08010b;
    	public static final int inputButton = 0x7f08010c;
    	public static final int inputLayout = 0x7f08010d;
        public static final int last_exports_label = 0x7f080116;
        public static final int last_exports_label_separator = 0x7f080117;
        public final static int password = 0x7f08016d;
   }
    public static final class layout {
    	private layout() {}
    	public static final int question_dialog = 0x7f0a004f;
    }
}

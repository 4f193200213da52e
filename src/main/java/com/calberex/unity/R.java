package com.calberex.unity;

public final class R {   
	public static final class style {
        public static final int UnityThemeSelector = 2131296267;  
        public static final int UnityThemeSelector_Translucent = 2131296529;  
    }  
}

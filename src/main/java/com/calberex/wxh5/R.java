package com.calberex.wxh5;

public final class R {
}

package com.calberex.alipayh5;

public final class R {
}

package com.alvovel.sbir.filters;

public final class R {
}

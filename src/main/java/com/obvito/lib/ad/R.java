package com.obvito.lib.ad;

public final class R {
	private R() {
	}
}

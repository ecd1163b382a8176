/*
 * Holds 99 fixed key strings in one protected array that subclasses index directly, and leaves
 * prepare as the only step each subclass must supply. The class has no constructor or lookup
 * method of its own, so bounds checks and the choice of index fall to the subclasses.
 */
package com.mivanor.wisepad.sdk.Manager.keys;

// The table of triple-DES keys that the codecs pick from by index (0..98): 24 ASCII characters each.
public abstract class EntryTable {

	/**
	 * The initializer runs for each new instance, before any subclass constructor body, so every
	 * object gets its own filled array. final fixes only the reference; the elements can still be
	 * replaced. Position is a key's only identifier, so inserting or reordering rows shifts every
	 * later index. Read as ASCII, each string gives 24 bytes, that is three 8-byte DES keys, and
	 * an index outside 0..98 throws ArrayIndexOutOfBoundsException.
	 */
	protected final String[] entries = {
		"hOpGvG72msSInXDoxTQvIG87", "OdfLd3wZhTa0K8EC5L1ScCyI", "3FBDn9YBTWnmgDgFGS0wAKEt",
		"MUinD7Vn3SGdElxmFn27J7D7", "njJDmH94iozW5dMH0a4LjOMW", "VeTLncZSo9WzgzdZodzRPt38",
		"ymuVZIULy0yyWE8sHRUhpdwl", "ZrmYRUWCgu1R4giVMOyOyemI", "zWVbI7B3FHZHJNbZE2NL7GQR",
		"PZfJUFskLHA2raMW1y9P6RR8", "WeP8vtkJ5tUgJyJMlmaIxwtl", "5eBJySsw1n8HITDrgNh7tYVu",
		"dRbQFyUUZUYgEvlpDEX1mCev", "5Z8D6fUMgqdHuNWiesreU8gs", "4x5pvC94i8Rt4hwLFX4hKPBS",
		"32Z2vlfW38Jg5ucoGF0cGK3p", "3DJ5VNJekBLukDiNcKdredvj", "zhhR4wAqtspk1P4D6f2IDe2b",
		"qZkrR9bXACrymEOAzBRwW07h", "k5Te2shRIe2baVWyMDp59RIA", "STGQ2l6SNeErI1xCFVnjlA4b",
		"lTtMt0Vrq9BbU9QhZWsUwoyb", "H0SXPhBfdNuKV5XKYdykzdc8", "yJcOIGfTxjevL6LBfXJ1MK2P",
		"FNMhIh4XvVgI1kvLKGQkk7n6", "golTW9qBdEaH3qRZ2V76XNec", "ANHnGdnFJK8Dc8HbuUBBeHdq",
		"QjjdkN9KCGnGMTZOAWmRej1h", "xM555AEdpYjcth00HVFINDoK", "cVNGjFspHZ51RaSgR4d5FtPX",
		"5btmkerOHdcllFovtHBf7e3V", "MNKUjzJZj5RKVL8WHoGbbX1G", "Ki8nYHNV5rT7LmIAOwVj7WZO",
		"RZOmifsAjjlTlIu1DmAo5i3s", "V2ZUGuBDy0EsdVnN7ylqlLZr", "l4ntryYnNJqKFaUjZuDxIRv3",
		"Ethuakfmd3ZBMfsG6A2trtWt", "5KVYBdMZ4lwGq4jrn7g6F4xX", "ORoxatpdFIrQSNiD8RE4Npi8",
		"oYAHcSdUEFEQN40q3dEmG3CR", "Rbj6pVFcHOFEiQab5ZCiwmNw", "wkmfRN87JhbfK8TD0KcIzCuE",
		"X1JrK5enBXo468ni9GE1cm80", "eTOUf1MB50FPMuS56FqVW3cx", "jPhP3mAhFzMZ7G3hn2bo6XoH",
		"HJAxOUlSQOp8pkg8JSuBaMkv", "dklyoXAQHC4clalYZ1RtlXuz", "aAJ3H44BOfTME0iYBIfswPVf",
		"zZDpVVGhS4R4kGzKTz7Jt3TA", "IcPFtW0rMPfWiHMaPOU8GFg6", "8XhE56vLzkp2uBaaaVw693JR",
		"wMPznCErLqoInPYE4gzlZHhX", "ovZ8vKpacuwuBUmD0bSaSU2E", "D4o4oJA78wwzuHTL1l02aJM9",
		"03ZHiukbfphHLWS25Ujy4jmG", "qsd8b2wsCqasJz5XusqqCGys", "YAuUoaM8zSeuwIb6A3Fs6TJy",
		"MdKSEoyXxUfpSfuIqNryFysz", "rOIDD6N5p3izC9OvrLRocbMN", "0DATdlsZBZhM80WpEN1yNnPc",
		"PnKWxAiTvKjztvpqCX1y7uno", "VkKlES58bcozfADwT4mJn1tP", "EIcqIxgvJvV6JtAw8J4erkbL",
		"FpF2a011Tn45XyshXW4blJn2", "xOnP7wcY24TeFrRita2iaMYa", "jHg25Znl2QogGr8TGsXLM69w",
		"lAv7MJMd0T79qRxsx6RDf2Uv", "Qi1XtcWQSx6r45pmVVvzaxHK", "OLTK4yqu7TElYMcQ1ut7HznP",
		"gCmLF6aV83uoyg3JifiH5qmz", "hu6jV2H2zhDFC4C4VS4qzBRx", "V7NA2HkJpZe94ixS5uHdgMw1",
		"bC3zeEE6BECm1Ysn6aVGumZL", "4o9PSGulplYUmstX9YEWrzz6", "Eou2ghG1OxhEpbP6aBc0ELbC",
		"0SHOGu90AnlTLfMbHuHBMZRO", "zKQGvYWtOR4CL1SVYFeuyrDw", "YB4DjFGnfeSjQowlJJGE6mwc",
		"juxrQEkKrmbFZvfW3bLotNKl", "t7LKJ0nzjJ9sz2Apn4R23MxU", "KYqG9rIpFNfAfd5RN7pnCiL6",
		"Z1Lx1PGl6wip0GL8Zez6v850", "SfhLd0oiTIdqcqSy1TSBymEc", "Z3P7QZY0zKcO5v6RHfOVoH7s",
		"xTcP5RJTgW3QEEheUPDhle5o", "iz2stseVgNbUhrz26abV9QMp", "u1VYiJ8HELOBKz0KiDqcpnQU",
		"XjR8VZm9TMaTawemYVnqHm1m", "ojMjPQw18ePo8BB7wdak8fSi", "U9PURNFYqrb8aDWSrSkh3ibg",
		"YNm2p3qVMen7c5rHJ28pcPNc", "2N5gCbfIwpnbJypPWNrcKHSD", "tMheWHNkDVlpdmgKK965kYOB",
		"SHOIKObsgW0rF5VDjiu7Do1m", "VTcJWcJExVA7BwoLS1g5SBvE", "3eJgaTUsk6nDA2blDPYlGa0b",
		"3Qq7cJuceDx0sawmoWpSdsFf", "ITyDUdgilMGG6iMcTB8KbRbu", "oLZhTSgJ98cONWZYYFMixtvg"
	};

	/**
	 * Each concrete subclass must implement this; nothing in this class calls it, and the table is
	 * already filled by the time it can run.
	 */
	public abstract void prepare();
}

package com.renlalix.wrappers;

public final class R
{
	private R()
	{
	}

	public static final class attr
	{
		private attr()
		{
		}

		public static final int transparentValue = 0x7f0300a3;
	}

	public static final class styleable
	{
		private styleable()
		{
		}

		public static final int TransparentWrapper_transparentValue = 0;
		public static final int TransparentWrapper[] = { 0x7f0300a3 };

	}

}

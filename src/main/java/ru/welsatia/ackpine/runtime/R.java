package ru.welsatia.ackpine.runtime;

public final class R {

	private R() {}

	public static final class xml {

		public static int ackpine_file_provider_paths = 0x7f100001;

		private xml() {}
	}
}

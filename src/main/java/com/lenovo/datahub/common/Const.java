package com.lenovo.datahub.common;

public class Const {
	/**
	 * Bytes of one upload block; a file of at least this length is uploaded in blocks.
	 */
	public static final long BLOCK_THRESHOLD = 5L * 1024 * 1024;

	public static final String LINE_SEP = System.getProperty("line.separator");

	private Const() {
	}

	public enum ClientStatus {
		Online
	}

	/**
	 * Upload targets; a job's toType holds the index.
	 */
	public enum JobGroup {
		HDFS(1), Hive(2), HiveSpark(3);

		private final int index;

		JobGroup(int index) {
			this.index = index;
		}

		public int index() {
			return index;
		}

		public static JobGroup valueOf(Integer index) {
			for (JobGroup group : values()) {
				if (index != null && group.index == index) {
					return group;
				}
			}
			throw new IllegalArgumentException("unknown job group: " + index);
		}
	}

	/**
	 * Status of a job log; the index is sent to the server.
	 */
	public enum JobLogStatus {
		Executing(1), Successful(2), Failed(3);

		private final int index;

		JobLogStatus(int index) {
			this.index = index;
		}

		public int index() {
			return index;
		}
	}
}

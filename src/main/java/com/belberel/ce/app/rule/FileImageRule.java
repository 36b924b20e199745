/*
 * Time-slot scheduler that only ever signals full images. It reuses ImageRule's fields and grid
 * arithmetic but skips the incremental-update check, so rule() returns FULLIMAGE or NODATA.
 */
package com.belberel.ce.app.rule;

public class FileImageRule 	extends ImageRule {

	public FileImageRule(String keyName) {
		super(keyName);
	}

	@Override
	public int rule() {

		curTime = System.currentTimeMillis();
		int interval = (updateInterval < 3000 ? 3000 : updateInterval);
		if (lastFullTime == 0) {
			lastFullTime = baseTime + ((curTime-baseTime)/fullInterval) * fullInterval +
							rand.nextInt(fullInterval/interval) * interval;
			// Later full slots do not move lastUpdateTime, because no incremental timeline is kept
			// here.
			lastUpdateTime = lastFullTime;
			return FULLIMAGE;
		}

		long sinceLastFull = curTime - lastFullTime;

		/**
		 * 上次的全量时间
		 */
		if (sinceLastFull >= fullInterval) {
			if (sinceLastFull - fullInterval < fullInterval) {
				lastFullTime += fullInterval;
			} else {
				lastFullTime = baseTime + ((curTime-baseTime)/fullInterval) * fullInterval
				+rand.nextInt(fullInterval/interval) * interval;
			}
			return FULLIMAGE;
		}
		return NODATA;
	}
}

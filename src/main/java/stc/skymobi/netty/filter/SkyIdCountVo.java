/*
 * Mutable per-skyId request count, ordered by count in descending order, which puts the busiest
 * ids first when sorted; printed as "skyId:count".
 */
package stc.skymobi.netty.filter;

class SkyIdCountVo implements Comparable<SkyIdCountVo> {
	private long skyId;
	private Integer count = 0;

	public long getSkyId() {
		return skyId;
	}

	public void setSkyId(long skyId) {
		this.skyId = skyId;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public int compareTo(SkyIdCountVo o) {
		// The argument comes first, which reverses the natural order: counts 3 and 7 sort as 7, 3.
		return o.getCount().compareTo(getCount());
	}

	@Override
	public String toString() {
		return skyId + ":" + count;
	}
}

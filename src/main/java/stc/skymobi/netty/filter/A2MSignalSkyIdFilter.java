/*
 * Counts A2M signals per skyId and rejects any A2M signal whose skyId is zero, negative or
 * missing. Messages of other types always pass. When counting is on, each signal adds one to a
 * per-skyId counter in a shared concurrent map. A task scheduled in init empties that map every
 * countPeriod seconds, and destroy stops that task. JMX attributes switch counting, set the
 * period, and show the map size or the sorted counts.
 */
package stc.skymobi.netty.filter;

import io.netty.channel.ChannelHandlerContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

import stc.skymobi.bean.esb.core.AbstractEsbA2MSignal;
import stc.skymobi.bean.esb.core.TerminalAccessInfo;

/**
 * 同时统计skyId
 * 
 */
@ManagedResource
public class A2MSignalSkyIdFilter implements Filter {
	private static final Logger logger = LoggerFactory
			.getLogger(A2MSignalSkyIdFilter.class);
	/**
	 * One entry per skyId seen since the last periodic clear, each holding that id's mutable
	 * count.
	 */
	private final Map<Long, SkyIdCountVo> userRequestCount = new ConcurrentHashMap<Long, SkyIdCountVo>();
	private ScheduledExecutorService executorService = Executors
			.newSingleThreadScheduledExecutor();
	private boolean enableCounter;
	/**
	 * The reset task reads this value each time it reschedules itself, so a change applies only
	 * after the wait already in progress ends.
	 */
	private int countPeriod = 60;// 单位秒，默认一分钟

	@Override
	public boolean doFilter(ChannelHandlerContext ctx, Object msg) {
		if (msg instanceof AbstractEsbA2MSignal) {
			// Stays -1 when the signal has no access info, so such signals are counted under -1
			// and then rejected below.
			long skyId = -1;
			AbstractEsbA2MSignal signal = ((AbstractEsbA2MSignal) msg);
			TerminalAccessInfo terminalAccessInfo = signal
					.getTerminalAccessInfo();
			if (terminalAccessInfo != null) {
				skyId = terminalAccessInfo.getSkyId();
			}
			// Counting comes before the validity check, so invalid skyIds such as -1 get counters
			// too.
			if (enableCounter) {
				SkyIdCountVo count = userRequestCount.get(skyId);
				if (count == null) {
					count = new SkyIdCountVo();
					count.setSkyId(skyId);
					// Two threads may both see no entry; putIfAbsent on the ConcurrentHashMap lets
					// only one instance win, and the loser switches to it.
					SkyIdCountVo counted = userRequestCount.putIfAbsent(skyId, count);
					if (counted != null) {
						count = counted;
					}
				}

				// Read-then-set is not atomic, so the lock keeps concurrent signals for the same
				// skyId from losing increments.
				synchronized (count) {
					count.setCount(count.getCount()+1);
				}
				if (logger.isDebugEnabled()) {
					logger.debug("{} send an a2m request {}", skyId, msg);
				}
			}
			if (skyId <= 0) {// skyId小于等于0视为无效
				logger.warn("skyId {} is invalid,signal {}", skyId, signal);
				return false;
			}
		}
		// Non-A2M messages and A2M signals with a positive skyId are let through.
		return true;
	}

	@ManagedAttribute(description = "是否启用用户请求计数")
	public void setEnableCounter(boolean enableCounter) {
		this.enableCounter = enableCounter;
	}

	@ManagedAttribute
	public boolean isEnableCounter() {
		return enableCounter;
	}

	@ManagedAttribute(description = "用户请求计数详情,查看时对系统性能有影响,不要经常查看")
	public String getUserRequestCountDetails() {
		// The values are copied so sorting does not touch the live map; the result lists the
		// highest count first, e.g. "[1001:7, 42:3]".
		List<SkyIdCountVo> counts = new ArrayList<SkyIdCountVo>(
				userRequestCount.values());
		Collections.sort(counts);
		return counts.toString();
	}

	@ManagedAttribute(description = "用户请求计数Map大小")
	public int getUserRequestCountSize() {
		return userRequestCount.size();
	}

	@ManagedAttribute(description = "用户请求计数周期,单位秒,最大值10分钟")
	public void setCountPeriod(int countPeriod) {
		// Values above 600 are ignored with a warning, e.g. 900 leaves the previous period in
		// place; values up to 600 are stored as given.
		if (countPeriod <= 600) {
			this.countPeriod = countPeriod;
		} else {
			logger.warn("countPeriod can't larger than 600 seconds");
		}
	}

	@ManagedAttribute
	public int getCountPeriod() {
		return countPeriod;
	}

	@PostConstruct
	public void init() throws Exception {
		// 每个周期清空计数后重新调度
		executorService.schedule(new Runnable() {
			@Override
			public void run() {
				userRequestCount.clear();
				executorService.schedule(this, countPeriod,
						TimeUnit.SECONDS);
			}
		}, countPeriod, TimeUnit.SECONDS);
	}

	@PreDestroy
	public void destroy() {
		// Interrupts the single scheduler thread and drops the pending reset, so counts stop being
		// cleared.
		executorService.shutdownNow();
	}
}

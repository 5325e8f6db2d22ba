/*
 * Logs operating system, disk, CPU, memory and network figures for the host, read through one
 * shared Sigar instance. A static initializer creates that instance after adding the classpath
 * sigar directory to java.library.path. monitor runs five debug reports in a fixed order, and each
 * report does nothing unless debug logging is on, so with debug off monitor reads nothing. cpuUsed
 * is the one check that works at any log level: it logs a warning when combined CPU use passes the
 * caller's limit. If the initializer fails, the error is logged and sigar stays null, so every
 * method that reads through that field throws a NullPointerException.
 */
package com.lc.ibps.cloud.monitor.utils;

import com.google.common.io.Resources;

import java.io.File;

import org.hyperic.sigar.CpuInfo;
import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.FileSystem;
import org.hyperic.sigar.FileSystemUsage;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.NetFlags;
import org.hyperic.sigar.NetInterfaceConfig;
import org.hyperic.sigar.NetInterfaceStat;
import org.hyperic.sigar.OperatingSystem;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.Swap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SigarUtil {
	private static Logger logger = LoggerFactory.getLogger(SigarUtil.class);
	/**
	 * Shared by all report methods except os. It is set only in the static initializer.
	 */
	private static Sigar sigar;

	static {
		try {
			// The marker resource serves only to locate its directory. For a resource at
			// /app/classes/sigar/.sigar_shellrc, classPath becomes /app/classes/sigar.
			String file = Resources.getResource("sigar/.sigar_shellrc").getFile();
			File classPath = new File(file).getParentFile();

			// 将 classpath 下的 sigar 目录添加到 java library path
			String path = System.getProperty("java.library.path");
			// The directory is added after the existing entries, joined with the platform
			// separator. On Linux, "/usr/lib" becomes "/usr/lib:/app/classes/sigar".
			path += System.getProperty("path.separator") + classPath.getCanonicalPath();
			System.setProperty("java.library.path", path);

			// Created only after the property is set. An exception in any step above skips this
			// line, so sigar stays null.
			sigar = new Sigar();
		} catch (Exception e) {
			logger.error("init java.library.path failed:", e);
		}
	}

	/**
	 * The order is os, disk, cpu, memory, net. An exception from any step stops the steps after it
	 * and goes to the caller.
	 */
	public static void monitor() throws Exception {
		os();
		disk();
		cpu();
		memory();
		net();
	}

	public static void os() {
		// Reads through OperatingSystem.getInstance rather than the sigar field, so this report
		// does not depend on the initializer succeeding.
		if (logger.isDebugEnabled()) {
			OperatingSystem OS = OperatingSystem.getInstance();
			logger.debug("=====================================================>");
			// 操作系统内核类型如： 386、486、586等x86
			logger.debug("Operating System:    " + OS.getArch());
			logger.debug("Operating System CpuEndian():    " + OS.getCpuEndian());
			logger.debug("Operating System DataModel():    " + OS.getDataModel());
			// 系统描述
			logger.debug("Operating System Description:    " + OS.getDescription());
			// 操作系统类型
			logger.debug("Operating System Name:    " + OS.getName());
			logger.debug("OS.getPatchLevel():    " + OS.getPatchLevel());
			// 操作系统的卖主
			logger.debug("Operating System Vendor:    " + OS.getVendor());
			// 卖主代号
			logger.debug("Operating System Vendor CodeName:    " + OS.getVendorCodeName());
			logger.debug("Operating System Vendor Name:    " + OS.getVendorName());
			// 卖主版本号
			logger.debug("Operating System Vendor Version:    " + OS.getVendorVersion());
			// 操作系统的版本号
			logger.debug("Operating System Version:    " + OS.getVersion());
		}
	}

	/**
	 * usedLimit is compared directly with getCombined, so it uses the same 0 to 1 fraction. With a
	 * limit of 0.8 and a reading of 0.92, the warning shows both values as percentages. Unlike the
	 * other reports, this runs at any log level.
	 */
	public static void cpuUsed(double  usedLimit) throws SigarException {
		double used = sigar.getCpuPerc().getCombined();
		if (used > usedLimit) {
			logger.warn("CPU Used Of All:    " + CpuPerc.format(used) + " > Limit:    " + CpuPerc.format(usedLimit));
		}
	}

	public static void cpu() throws SigarException {
		if (logger.isDebugEnabled()) {
			logger.debug("=====================================================>");
			// CPU的总量MHz
			CpuInfo[] infos = sigar.getCpuInfoList();
			// The two lists are read separately and paired by index, so the usage entry at
			// position i is printed under the info entry at the same position.
			CpuPerc[] cpuList = sigar.getCpuPercList();
			for (int i = 0; i < infos.length; i++) {// 不管是单块CPU还是多CPU都适用
				CpuInfo info = infos[i];
				logger.debug("The " + (i + 1) + "'s CPU Info");
				logger.debug("CPU MHz:    " + info.getMhz());
				// 获得CPU的卖主，如：Intel
				logger.debug("CPU Vendor:    " + info.getVendor());
				logger.debug("CPU Model:    " + info.getModel());
				logger.debug("CPU CacheSize:    " + info.getCacheSize());
				printCpuPerc(cpuList[i]);
			}

		}
	}

	/**
	 * 打印CPU信息
	 * 
	 * @param cpu
	 */
	public static void printCpuPerc(CpuPerc cpu) {
		// Checks the debug level itself, so calling it outside cpu costs nothing when debug is
		// off.
		if (logger.isDebugEnabled()) {
			logger.debug("------------------------------------------------------");

			logger.debug("CPU Used Of User:    " + CpuPerc.format(cpu.getUser()));
			logger.debug("CPU Used Of System:    " + CpuPerc.format(cpu.getSys()));
			logger.debug("CPU Waiting:    " + CpuPerc.format(cpu.getWait()));
			logger.debug("CPU Nice:    " + CpuPerc.format(cpu.getNice()));
			logger.debug("CPU Idle:    " + CpuPerc.format(cpu.getIdle()));
			logger.debug("CPU Used Of All:    " + CpuPerc.format(cpu.getCombined()));
		}
	}

	public static void disk() throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("=====================================================>");
			// Entries are reported in list order, each labelled by its index.
			FileSystem[] fslist = sigar.getFileSystemList();
			// 不管是单块硬盘还是多块硬盘都适用
			for (int i = 0; i < fslist.length; i++) {
				logger.debug("------------------------------------------------------");
				logger.debug("File System : " + i);
				FileSystem fs = fslist[i];
				// 分区的盘符名称
				logger.debug("Dev Name :    " + fs.getDevName());
				// 分区的挂载目录
				logger.debug("Dir Name :    " + fs.getDirName());
				logger.debug("Dev Flag :    " + fs.getFlags());
				logger.debug("Dev Sys Type Name :    " + fs.getSysTypeName());
				// 文件系统类型，比如 FAT32、NTFS
				logger.debug("Dev Type Name :    " + fs.getTypeName());
				// 文件系统类型
				logger.debug("File System Type Name :    " + fs.getType());
				FileSystemUsage usage = null;
				// Usage is queried for every entry before its type is checked, because the read
				// and write counts below are logged for all types. An entry whose usage can't be
				// read, such as a drive without media, is skipped.
				try {
					usage = sigar.getFileSystemUsage(fs.getDirName());
				} catch (SigarException e) {
					logger.debug(fs.getDevName() + " Usage :    " + e.getMessage());
					continue;
				}
				// Size figures are logged only for local disks. The other listed types add nothing
				// inside the switch.
				switch (fs.getType()) {
				case FileSystem.TYPE_UNKNOWN: // 未知
					break;
				case FileSystem.TYPE_NONE:
					break;
				// FileSystemUsage sizes are already in KB, so they are logged unconverted, unlike
				// the byte values in memory.
				case FileSystem.TYPE_LOCAL_DISK: // 本地硬盘
					// 文件系统总大小
					logger.debug(fs.getDevName() + " Total :    " + usage.getTotal() + "KB");
					// 文件系统剩余大小
					logger.debug(fs.getDevName() + " Free :    " + usage.getFree() + "KB");
					// 文件系统可用大小
					logger.debug(fs.getDevName() + " Available :    " + usage.getAvail() + "KB");
					// 文件系统已经使用量
					logger.debug(fs.getDevName() + " Used :    " + usage.getUsed() + "KB");
					// The fraction is scaled to a percentage: 0.4532 becomes 45.32, printed as a
					// raw double with no rounding.
					double usePercent = usage.getUsePercent() * 100D;
					// 文件系统资源的利用率
					logger.debug(fs.getDevName() + " Used Of :    " + usePercent + "%");
				case FileSystem.TYPE_NETWORK:// 网络
					break;
				case FileSystem.TYPE_RAM_DISK:// 内存盘
					break;
				case FileSystem.TYPE_CDROM:// 光驱
					break;
				case FileSystem.TYPE_SWAP:// 页面交换
					break;
				}
				logger.debug(fs.getDevName() + " Reading ：    " + usage.getDiskReads());
				logger.debug(fs.getDevName() + " Writing ：    " + usage.getDiskWrites());
			}
		}
	}

	public static void memory() throws SigarException {
		if (logger.isDebugEnabled()) {
			logger.debug("=====================================================>");
			// Mem and Swap report bytes. Each value is divided by 1024 with integer division, so
			// 8589934592 bytes logs as 8388608KB and any remainder under 1 KB is dropped.
			Mem mem = sigar.getMem();
			// 内存总量
			logger.debug("Total Of Memory :    " + mem.getTotal() / 1024L + "KB");
			// 当前内存使用量
			logger.debug(" Used Of :    " + mem.getUsed() / 1024L + "KB");
			// 当前内存剩余量
			logger.debug(" Free Of :    " + mem.getFree() / 1024L + "KB");
			Swap swap = sigar.getSwap();
			// 交换区总量
			logger.debug("Total Of Swap :    " + swap.getTotal() / 1024L + "KB");
			// 当前交换区使用量
			logger.debug(" Used Of Swap :    " + swap.getUsed() / 1024L + "KB");
			// 当前交换区剩余量
			logger.debug(" Free Of Swap :    " + swap.getFree() / 1024L + "KB");
		}
	}

	public static void net() throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("=====================================================>");
			// Every listed interface has its name, address and netmask logged, even those skipped
			// below.
			String[] ifNames = sigar.getNetInterfaceList();
			for (int i = 0; i < ifNames.length; i++) {
				logger.debug("------------------------------------------------------");
				String name = ifNames[i];
				NetInterfaceConfig ifconfig = sigar.getNetInterfaceConfig(name);
				// 网络设备名
				logger.debug("Inter Name :    " + name);
				// IP地址
				logger.debug("IP Address :    " + ifconfig.getAddress());
				// 子网掩码
				logger.debug("Net Mask :    " + ifconfig.getNetmask());

				// Interfaces without IFF_UP are skipped before any statistics are read.
				if ((ifconfig.getFlags() & NetFlags.IFF_UP) <= 0L) {
					// A clear IFF_UP bit makes the masked value 0, which meets the <= 0 test.
					logger.debug("!IFF_UP...skipping getNetInterfaceStat");
					continue;
				}

				// These are running totals at the moment of the call; no rates are computed
				// between calls.
				NetInterfaceStat ifstat = sigar.getNetInterfaceStat(name);
				// 接收的总包裹数
				logger.debug(name + "Total Of Received Packets : " + ifstat.getRxPackets());
				// 发送的总包裹数
				logger.debug(name + "Total Of Sented Packets : " + ifstat.getTxPackets());
				// 接收到的总字节数
				logger.debug(name + "Total Of Received Bytes : " + ifstat.getRxBytes());
				// 发送的总字节数
				logger.debug(name + "Total Of Sented Bytes : " + ifstat.getTxBytes());
				// 接收到的错误包数
				logger.debug(name + "Total Of Received Error Packets : " + ifstat.getRxErrors());
				// 发送数据包时的错误数
				logger.debug(name + "Total Of Sented Error Packets : " + ifstat.getTxErrors());
				// 接收时丢弃的包数
				logger.debug(name + "Dropped Total Of Received Packets : " + ifstat.getRxDropped());
				// 发送时丢弃的包数
				logger.debug(name + "Dropped Total Of Sented Packets : " + ifstat.getTxDropped());
			}
		}
	}
}

/*
 * Holds a static table of Android system property assignments written as text, grouped into rows
 * of key=value strings; nothing in this file reads the table.
 */
package com.ef.azjl.fragment;

/**
 * The class has package-private access, so only code in com.ef.azjl.fragment can reach it
 * directly.
 */
class Build
{
    /**
     * Each inner array is one group; within a group every string but the last ends in "\n", so
     * joining a row's strings gives one newline-separated block with no trailing newline. Some
     * strings hold two pairs split by a space, e.g. "ro.ril.hsxpa=2 ro.ril.gprsclass=10".
     * "persist.sys.purgeable_assets=1" appears both as its own row and inside the last row. The
     * field is public, static and not final, so the array and its rows can be replaced at runtime.
     */
    public static String[][] build = 
	{			
			{	
			  	"ro.HOME_APP_ADJ=1"
			},		
			{
			    "ro.media.enc.jpeg.quality=100"
		    },		
			{  
			    "dalvik.vm.heapsize=48m"
			},		
			{	
			 	"debug.sf.hw=1"
			},		
			{	
			 	"ro.telephony.call_ring.delay=0"
			},
			{
			    "windowsmgr.max_events_per_sec=150"
		    },		
			{	
			  	"wifi.supplicant_scan_interval=180\n",
					"pm.sleep_mode=1\n",
					"ro.ril.disable.power.collapse=0"
			},		
			{	
			 	"persist.adb.notify=0"
			},		
			{	
			 	"debug.performance.tuning=1\n",
					"video.accelerate.hw=1"
			},		
			{   "ro.media.dec.jpeg.memcap=8000000\n",
					"ro.media.enc.hprof.vid.bps=8000000"
		    },
		
			{	
			 	"ro.ril.hsxpa=2 ro.ril.gprsclass=10\n",
					"ro.ril.hep=1 ro.ril.enable.dtm=1\n",
					"ro.ril.hsdpa.category=10\n",
					"ro.ril.enable.a53=1\n", 
					"ro.ril.enable.3g.prefix=1\n",
					"ro.ril.htcmaskw1.bitmask=4294967295\n",
					"ro.ril.htcmaskw1=14449\n",
					"ro.ril.hsupa.category=5"
			},		
			{	
				"net.tcp.buffersize.default=4096,87380,256960,4096,16384,256960\n",
					"net.tcp.buffersize.wifi=4096,87380,256960,4096,16384,256960\n",
					"net.tcp.buffersize.umts=4096,87380,256960,4096,16384,256960\n",
					"net.tcp.buffersize.gprs=4096,87380,256960,4096,16384,256960\n",
					"net.tcp.buffersize.edge=4096,87380,256960,4096,16384,256960"
			},		
			{	
			 	"ro.lge.proximity.delay=25\n",
					"mot.proximity.delay=25"
			},		
			{	
			 	"ro.kernel.android.checkjni=0"
			},		
			{	
			 	"ro.mot.buttonlight.timeout=0"
			},		
			{
			    "net.ppp0.dns1=8.8.8.8\n",
					"net.ppp0.dns2=8.8.4.4\n",
					"net.dns1=8.8.8.8\n",
					"net.dns2=8.8.4.4"
			},
			{	
			 	"persist.sys.purgeable_assets=1"
			},		
			{	
			 	"ro.config.hw_menu_unlockscreen=false\n",
					"persist.sys.use_dithering=0\n",
					"persist.sys.purgeable_assets=1\n",
					"dalvik.vm.dexopt-flags=m=y\n",
					"ro.mot.eri.losalert.delay=1000"
			},
	};
	
	
}

package com.mivinex.plugin.ad.service.location;

import android.content.Context;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * cell工具类
 */
public class CellInfoProvider {

	private static final String TAG = CellInfoProvider.class.getName();
	
	private static int[] cdmaNetworkTypes = { TelephonyManager.NETWORK_TYPE_CDMA,
			TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A,
			TelephonyManager.NETWORK_TYPE_1xRTT };

	private static int[] gsmNetworkTypes = { TelephonyManager.NETWORK_TYPE_UMTS,
			TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
			TelephonyManager.NETWORK_TYPE_HSDPA };

	/** * 手机网络是否为cdma */
	private static boolean isCdmaNetworkType(int networkType) {
		return containsNetworkType(networkType, cdmaNetworkTypes);
	}

	/** * * 手机网络是否为gsm */
	private static boolean isGsmNetworkType(int networkType) {
		return containsNetworkType(networkType, gsmNetworkTypes);
	}

	/** * 判断是否在某一种网络类型里 */
	private static boolean containsNetworkType(int networkType,
			int[] networkTypes) {
		boolean contains = false;
		for (int type : networkTypes) {
			if (networkType == type) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	/**
	 * 得到基站信息
	 */
	public static CellIdInfo getCellInfo(Context context) {
		try {

			TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			
			int netWorkType = tManager.getNetworkType();
			tManager.getPhoneType();
			List<CellIdInfo> cellIdList = null;
			
			if (isCdmaNetworkType(netWorkType)) {
				// 此种为cdma，优先考虑cdma信息
				cellIdList = getCdmaCellList(tManager);
			}
			
			if (isGsmNetworkType(netWorkType)) {
				// 此种为gsm,优先考虑gsm基站信息
				cellIdList = getGsmCellList(tManager);
			}
			
			if (cellIdList == null || cellIdList.isEmpty()) {
				// 试试gsm
				cellIdList = getGsmCellList(tManager);
				if (cellIdList == null || cellIdList.isEmpty()) {
					// 试试cdma
					cellIdList = getCdmaCellList(tManager);
				}
			}
			
			if (cellIdList == null || cellIdList.isEmpty()) {
				return null;
			}
			
			return cellIdList.get(0);
		
		} catch (Exception e) {
			e.printStackTrace();

		}
		return null;
	}

	/**
	 * 获得cdma信息
	 */
	private static List<CellIdInfo> getCdmaCellList(TelephonyManager tpManager) {
		List<CellIdInfo> cellIdList = null;
		try {
			cellIdList = new ArrayList<CellIdInfo>();
			CellIdInfo cellIdInfo = new CellIdInfo();

			CdmaCellLocation location = (CdmaCellLocation) tpManager.getCellLocation();
			if (location != null) {
				int SystemId = location.getSystemId();
				int NetworkId = location.getNetworkId();
				int BaseStationId = location.getBaseStationId();
				int mcc = 460;

				String networkOperator = tpManager.getNetworkOperator();
				if (!TextUtils.isEmpty(networkOperator) && networkOperator.length() >= 5) {
				} else {
					networkOperator = tpManager.getSimOperator();
					if (!TextUtils.isEmpty(networkOperator) && networkOperator.length() >= 5) {
					} else {
						networkOperator = tpManager.getSubscriberId();
					}
				}
				
				if (!TextUtils.isEmpty(networkOperator) && networkOperator.length() > 4) {
					String subNetworkOperator = networkOperator.substring(0, 3);
					mcc = Integer.parseInt(subNetworkOperator);
				}

				cellIdInfo.cid = BaseStationId;
				cellIdInfo.mcc = mcc;
				cellIdInfo.mnc = SystemId;
				cellIdInfo.lac = NetworkId;
				cellIdInfo.radioType = "cdma";
				cellIdList.add(cellIdInfo);

				List<NeighboringCellInfo> infoList = tpManager.getNeighboringCellInfo();
				int count = infoList == null ? 0 : infoList.size();

				for (int i = 0; i < count; i++) {
					cellIdInfo = new CellIdInfo();
					cellIdInfo.cid = infoList.get(i).getCid();
					cellIdInfo.mcc = mcc;
					cellIdInfo.mnc = SystemId;
					cellIdInfo.lac = NetworkId;
					cellIdInfo.radioType = "cdma";
					cellIdList.add(cellIdInfo);
				}
			} else {
				cellIdList = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			cellIdList = null;
		}
		return cellIdList;
	}

	/**
	 * 获得gsm信息
	 */
	private static List<CellIdInfo> getGsmCellList(TelephonyManager tpManager) {
		List<CellIdInfo> cellIdList = null;
		try {
			cellIdList = new ArrayList<CellIdInfo>();

			CellIdInfo cellIdInfo = new CellIdInfo();

			int mcc = 460;
			int mnc = 0;
			int lac = 0;
			int cid = 0;
			GsmCellLocation location = (GsmCellLocation) tpManager.getCellLocation();
			if (location != null) {
				String networkOperator = tpManager.getNetworkOperator();
				
				if (!TextUtils.isEmpty(networkOperator) && networkOperator.length() >= 5) {
					
				} else {
					networkOperator = tpManager.getSimOperator();
					if (!TextUtils.isEmpty(networkOperator) && networkOperator.length() >= 5) {
					} else {
						networkOperator = tpManager.getSubscriberId();
					}
				}
				
				if (!TextUtils.isEmpty(networkOperator) && networkOperator.length() > 4) {
					mcc = Integer.parseInt(networkOperator.substring(0, 3));
					mnc = Integer.parseInt(networkOperator.substring(3, 5));
				}

				lac = location.getLac();
				cid = location.getCid();

				cellIdInfo.cid = cid;
				cellIdInfo.mcc = mcc;
				cellIdInfo.mnc = mnc;
				cellIdInfo.lac = lac;
				cellIdInfo.radioType = "gsm";
				cellIdList.add(cellIdInfo);

				List<NeighboringCellInfo> infoList = tpManager.getNeighboringCellInfo();
				int count = infoList == null ? 0 : infoList.size();
				for (int i = 0; i < count; i++) {
					cellIdInfo = new CellIdInfo();
					cellIdInfo.cid = infoList.get(i).getCid();
					cellIdInfo.mcc = mcc;
					cellIdInfo.mnc = mnc;
					cellIdInfo.lac = lac;
					cellIdInfo.radioType = "gsm";
					cellIdList.add(cellIdInfo);
				}
			} else {
				cellIdList = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			cellIdList = null;
		}
		return cellIdList;
	}

	public static class CellIdInfo {
		public int cid;
		public int lac;
		public int mcc;
		public int mnc;
		public String radioType;

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("CellIDInfo [");
			sb.append("MCC=").append(mcc).append(", ");
			sb.append("MNC=").append(mnc).append(", ");
			sb.append("LAC=").append(lac).append(", ");
			sb.append("CID=").append(cid).append(", ");
			sb.append("TYPE=").append(radioType);
			sb.append("]");
			return sb.toString();
		}
	}

}

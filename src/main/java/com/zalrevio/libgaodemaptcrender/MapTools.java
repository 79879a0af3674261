/*
 * Static helpers that connect JSON data with the AMap services: a coordinate converter used by the
 * building renderer, an asynchronous POI keyword search and an asynchronous reverse geocode. Each
 * search sets the service privacy flags, builds its query, registers an anonymous listener and
 * starts the async call; the listener turns the SDK result into JSON through a private transform
 * method and hands it to the success callback, or passes a fixed message string to the fail
 * callback. Either callback may be null and is then skipped.
 */
package com.zalrevio.libgaodemaptcrender;

import android.content.Context;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.geocoder.BusinessArea;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.geocoder.StreetNumber;
import com.amap.api.services.poisearch.Photo;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.zalrevio.libgaodemaptcrender.bean.POIParams;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapTools {
    
    /**
     * Receives results and error messages from the searches below, either inside the SDK listener
     * or directly when setup throws.
     */
    public interface ValueCallback<T> {
        /**
         * 回调处理
         *
         * @param value 值
         */
        void onReceive(T value);
    }
    
    private MapTools() { }
    
    /**
     * Reads a pair ordered [longitude, latitude]: [116.4, 39.9] becomes LatLng(39.9, 116.4). A
     * null array or one whose length is not exactly 2 yields LatLng(0, 0); a non-numeric element
     * throws JSONException.
     */
    public static LatLng jsonArrayToLatLng(JSONArray jsonArray) throws JSONException {
        if (jsonArray != null && jsonArray.length() == 2) {
            return new LatLng(jsonArray.getDouble(1), jsonArray.getDouble(0));
        }
        return new LatLng(0, 0);
    }
    
    /**
     * Maps each POI to one JSON object, keeping list order.
     */
    private static JSONArray transformPoiItems(List<PoiItem> poiItems) throws JSONException {
        JSONArray array = new JSONArray();
        for (PoiItem p : poiItems) {
            // gridcode is always an empty string, address comes from the POI snippet, and distance
            // is clamped at zero, so a negative value such as -1 is written as 0.
            JSONObject item = new JSONObject().put("district", p.getAdName())
                .put("province", p.getProvinceName())
                .put("typecode", p.getTypeCode())
                .put("tel", p.getTel())
                .put("hasIndoorMap", p.isIndoorMap())
                .put("businessArea", p.getBusinessArea())
                .put("parkingType", p.getParkingType())
                .put("city", p.getCityName())
                .put("adcode", p.getAdCode())
                .put("name", p.getTitle())
                .put("type", p.getTypeDes())
                .put("shopID", p.getShopID())
                .put("gridcode", "")
                .put("uid", p.getPoiId())
                .put("website", p.getWebsite())
                .put("pcode", p.getProvinceCode())
                .put("distance", Math.max(0, p.getDistance()))
                .put("email", p.getEmail())
                .put("direction", p.getDirection())
                .put("citycode", p.getCityCode())
                .put("postcode", p.getPostcode())
                .put("address", p.getSnippet());
            
            // location and images are always set, to an empty object or empty array when the POI
            // has no point or no photos.
            LatLonPoint point = p.getLatLonPoint();
            if (point != null) {
                item.put("location", new JSONObject()
                    .put("longitude", point.getLongitude())
                    .put("latitude", point.getLatitude())
                );
            } else {
                item.put("location", new JSONObject());
            }
            List<Photo> photos = p.getPhotos();
            if (photos != null && !photos.isEmpty()) {
                JSONArray images = new JSONArray();
                for (Photo photo : photos) {
                    images.put(new JSONObject().put("title", photo.getTitle()).put("url", photo.getUrl()));
                }
                item.put("images", images);
            } else {
                item.put("images", new JSONArray());
            }
            array.put(item);
        }
        return array;
    }
    
    /**
     * 查询兴趣点
     *
     * @param context 上下文
     * @param params 查询参数
     * @param successCallback 成功回调
     * @param failCallback 失败回调
     */
    public static void searchPOI(Context context, POIParams params,
                                 ValueCallback<JSONArray> successCallback, ValueCallback<String> failCallback) {
        // A sortrule of 0 asks for distance order and any other value leaves it off; offset sets
        // the page size, page the page number, and requireExtension picks "all" rather than "base"
        // extensions.
        PoiSearch.Query query = new PoiSearch.Query(params.getKeywords(), params.getTypes(), params.getCity());
        query.setDistanceSort(params.getSortrule() == 0);
        query.setPageSize(params.getOffset());
        query.setPageNum(params.getPage());
        query.setExtensions(params.isRequireExtension() ? "all" : "base");
        query.setCityLimit(params.isCityLimit());
        query.requireSubPois(params.isRequireSubPOIs());
        try {
            // 设置是否已经弹出隐私协议声明
            ServiceSettings.updatePrivacyShow(context, true, true);
            // 设置隐私协议是否已经同意
            ServiceSettings.updatePrivacyAgree(context, true);

            // The privacy flags are updated on every call, before the search object is created.
            PoiSearch poiSearch = new PoiSearch(context, query);
            poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                @Override
                public void onPoiSearched(PoiResult poiResult, int code) {
                    try {
                        // A successful search that returns no POIs goes to failCallback with the
                        // same message as an error.
                        if (code == AMapException.CODE_AMAP_SUCCESS && poiResult.getPois() != null && !poiResult.getPois().isEmpty()) {
                            // Conversion happens before successCallback is checked, so a JSON
                            // failure falls through to failCallback instead.
                            JSONArray transform = transformPoiItems(poiResult.getPois());
                            if (successCallback != null) {
                                successCallback.onReceive(transform);
                            }
                            // Returning here keeps a delivered result from also triggering
                            // failCallback.
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Callers get the same fixed message whether the code failed or the JSON
                    // conversion threw.
                    if (failCallback != null) {
                        failCallback.onReceive("未能搜索到结果");
                    }
                }

                @Override
                public void onPoiItemSearched(PoiItem poiItem, int i) {
                    // ignore
                }
            });
            // 异步搜索
            poiSearch.searchPOIAsyn();
        } catch (AMapException exception) {
            // An exception during setup is logged and goes to failCallback.
            exception.printStackTrace();
            if (failCallback != null) {
                failCallback.onReceive("未能搜索到结果");
            }
        }
    }
    
    /**
     * Builds an object with addressComponent and formattedAddress; streetNumber and businessAreas
     * are always present, as an empty object or array when the address has none, while nested
     * location objects appear only when the SDK supplies a point.
     */
    private static JSONObject transformRegeocodeAddress(RegeocodeAddress regeocodeAddress) throws JSONException {
        JSONObject addressComponent = new JSONObject().put("neighborhood", regeocodeAddress.getNeighborhood())
            .put("building", regeocodeAddress.getBuilding())
            .put("province", regeocodeAddress.getProvince())
            .put("countryCode", regeocodeAddress.getCountryCode())
            .put("city", regeocodeAddress.getCity())
            .put("citycode", regeocodeAddress.getCityCode())
            .put("district", regeocodeAddress.getDistrict())
            .put("adcode", regeocodeAddress.getAdCode())
            .put("country", regeocodeAddress.getCountry())
            .put("township", regeocodeAddress.getTownship())
            .put("towncode", regeocodeAddress.getTowncode());
        // Unlike the POI transform, a missing street point leaves out the location key instead of
        // writing an empty object.
        StreetNumber streetNumber = regeocodeAddress.getStreetNumber();
        if (streetNumber != null) {
            JSONObject streetNumberJson = new JSONObject().put("direction", streetNumber.getDirection())
                .put("number", streetNumber.getNumber())
                .put("street", streetNumber.getStreet())
                .put("distance", streetNumber.getDistance());
            LatLonPoint latLonPoint = streetNumber.getLatLonPoint();
            if (latLonPoint != null) {
                streetNumberJson.put("location", new JSONObject()
                    .put("longitude", latLonPoint.getLongitude())
                    .put("latitude", latLonPoint.getLatitude())
                );
            }
            addressComponent.put("streetNumber", streetNumberJson);
        } else {
            addressComponent.put("streetNumber", new JSONObject());
        }
        
        List<BusinessArea> businessAreas = regeocodeAddress.getBusinessAreas();
        if (businessAreas != null && !businessAreas.isEmpty()) {
            JSONArray businessAreasJson = new JSONArray();
            for (BusinessArea area : businessAreas) {
                JSONObject areaJson = new JSONObject().put("name", area.getName());
                LatLonPoint latLonPoint = area.getCenterPoint();
                if (latLonPoint != null) {
                    areaJson.put("location", new JSONObject()
                        .put("longitude", latLonPoint.getLongitude())
                        .put("latitude", latLonPoint.getLatitude())
                    );
                }
                businessAreasJson.put(areaJson);
            }
            addressComponent.put("businessAreas", businessAreasJson);
        } else {
            addressComponent.put("businessAreas", new JSONArray());
        }
        
        return new JSONObject()
            .put("addressComponent", addressComponent)
            .put("formattedAddress", regeocodeAddress.getFormatAddress());
    }
    
    /**
     * Parameters come in longitude then latitude order, but LatLonPoint takes latitude first, so
     * they are swapped when the query point is built.
     */
    public static void regeocode(Context context, double longitude, double latitude,
                                 ValueCallback<JSONObject> successCallback, ValueCallback<String> failCallback) {
        try {
            // 设置是否已经弹出隐私协议声明
            ServiceSettings.updatePrivacyShow(context, true, true);
            // 设置隐私协议是否已经同意
            ServiceSettings.updatePrivacyAgree(context, true);

            GeocodeSearch geocodeSearch = new GeocodeSearch(context);
            geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                @Override
                public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int code) {
                    // A null result gives a null address, which sends the request to failCallback.
                    RegeocodeAddress regeocodeAddress = regeocodeResult == null ? null : regeocodeResult.getRegeocodeAddress();
                    // A null address or a JSON failure goes to failCallback.
                    if (code == AMapException.CODE_AMAP_SUCCESS && regeocodeAddress != null) {
                        try {
                            JSONObject result = transformRegeocodeAddress(regeocodeAddress);
                            if (successCallback != null) {
                                successCallback.onReceive(result);
                            }
                            return;
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        }
                    }
                    if (failCallback != null) {
                        failCallback.onReceive("逆地理编码错误");
                    }
                }
    
                @Override
                public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
                    //ignore
                }
            });
            // Searches within a radius of 200 around the point, with coordinates read in AMap's
            // own coordinate system.
            LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);
            // The result arrives later on the listener; this method returns right after starting
            // the request.
            geocodeSearch.getFromLocationAsyn(new RegeocodeQuery(latLonPoint, 200F, GeocodeSearch.AMAP));
        } catch (AMapException exception) {
            // As in searchPOI, an exception during setup is logged and goes to failCallback.
            exception.printStackTrace();
            if (failCallback != null) {
                failCallback.onReceive("逆地理编码错误");
            }
        }
    }
       
}

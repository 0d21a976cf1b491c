/*
 * Describes a housing cluster: its id, its size, its housing type, area, inhabitants, postal code,
 * climatic area and heating type. The two enums are read through EnumTypeAdapter when
 * HousingComparatorWebserviceClientAdapter parses a cluster reply. Area and inhabitants are kept
 * as text and the postal code as an int.
 */
package com.selvelor.esoftlink.android.data.housing_comparator;

public class ClusterDetail {

    public enum HouseType {
        House,
        Apartment
    }

    public enum HeaterType {
        Electric,
        Collective,
        Gaz,
        Other
    }

    public String cluster;
    public int clusterSize;
    public HouseType houseType;
    public String area;
    public String inhabitants;
    public int postalCode;
    public String climaticArea;
    public HeaterType heatingType;

    @Override
    public String toString() {
        return "ClusterDetail{" +
                "cluster=" + cluster +
                ", clusterSize=" + clusterSize +
                ", houseType=" + houseType +
                ", area=" + area +
                ", inhabitants=" + inhabitants +
                ", postalCode=" + postalCode +
                ", climaticArea='" + climaticArea + '\'' +
                ", heatingType='" + heatingType + '\'' +
                '}';
    }
}

/*
 * Stand-in for the social network SDK (com.vk.sdk): the answer of account.saveProfileInfo
 * ({changed, name_request}) and the name change request it and account.getProfileInfo carry.
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class VKEditProfileResponse extends VKApiModel {

    private NameRequest nameRequest;

    public VKEditProfileResponse() {
    }

    VKEditProfileResponse(Parcel in) {
        nameRequest = in.readParcelable(NameRequest.class.getClassLoader());
    }

    /** The name change the save asked for, or null when no name was changed. */
    public NameRequest getNameRequest() {
        return nameRequest;
    }

    @Override
    public VKEditProfileResponse parse(JSONObject from) {
        fields = from;
        nameRequest = NameRequest.of(from);
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(nameRequest, flags);
    }

    /** A name change waiting for review: its id, status ("processing", "declined", ...), the new name and lang, the text shown. */
    public static class NameRequest extends VKApiModel {
        public int id;
        public String status;
        public String first_name;
        public String last_name;
        public String lang;

        public NameRequest() {
        }

        NameRequest(Parcel in) {
            id = in.readInt();
            status = in.readString();
            first_name = in.readString();
            last_name = in.readString();
            lang = in.readString();
        }

        /** The object's name_request, or null. */
        static NameRequest of(JSONObject from) {
            JSONObject request = from.optJSONObject("name_request");
            return request != null ? new NameRequest().parse(request) : null;
        }

        @Override
        public NameRequest parse(JSONObject from) {
            fields = from;
            id = from.optInt("id");
            status = ParseUtils.optString(from, "status");
            first_name = ParseUtils.optString(from, "first_name");
            last_name = ParseUtils.optString(from, "last_name");
            lang = ParseUtils.optString(from, "lang");
            return this;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(status);
            dest.writeString(first_name);
            dest.writeString(last_name);
            dest.writeString(lang);
        }

        public static final Parcelable.Creator<NameRequest> CREATOR = new Parcelable.Creator<NameRequest>() {
            @Override
            public NameRequest createFromParcel(Parcel in) {
                return new NameRequest(in);
            }

            @Override
            public NameRequest[] newArray(int size) {
                return new NameRequest[size];
            }
        };
    }

    public static final Parcelable.Creator<VKEditProfileResponse> CREATOR = new Parcelable.Creator<VKEditProfileResponse>() {
        @Override
        public VKEditProfileResponse createFromParcel(Parcel in) {
            return new VKEditProfileResponse(in);
        }

        @Override
        public VKEditProfileResponse[] newArray(int size) {
            return new VKEditProfileResponse[size];
        }
    };
}

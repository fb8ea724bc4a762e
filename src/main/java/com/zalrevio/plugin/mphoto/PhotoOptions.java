/*
 * Carries the option values from the plugin to the edit screen inside an Intent, and through the
 * plugin's saved instance state. MPhoto.processParams fills a Builder and calls build.
 * writeToParcel and the Parcel constructor write and read the same twelve values in one fixed
 * order, and CREATOR rebuilds the object on the receiving side. All fields are final except
 * showWaterMarkDrawing.
 */
package com.zalrevio.plugin.mphoto;

import android.os.Parcel;
import android.os.Parcelable;

public class PhotoOptions implements Parcelable {
  public final int ratio;//图片压缩的比例
  public final int reqWidth;//参考宽度，根据mode进行控制
  public final int reqHeight;//参考高度，根据mode进行控制
  public final String mode;//模式：fix、custom
  public final boolean rotateEnable;//是否允许旋转
  public final String text;//水印文字
  public final String textColor;//水印文字颜色
  public final String textBackground;//水印背景
  public final int text_horizontal_orient;//水印水平方向位置
  public final int text_vertical_orient;//水印垂直方向位置
  public final int saveToAlbum;//是否保存到相册 1或0
  /**
   * This is the only field without final, so it alone can change after build or unparcelling.
   */
  public boolean showWaterMarkDrawing;//是否展示水印画笔


  /**
   * Reads in exactly the order writeToParcel writes, so a new field must be added at the same
   * position in both methods. Booleans travel as ints, and any value other than 1 reads back as
   * false.
   */
  private PhotoOptions(Parcel in) {
    ratio = in.readInt();
    reqWidth = in.readInt();
    reqHeight = in.readInt();
    mode = in.readString();
    rotateEnable = in.readInt() == 1;
    text = in.readString();
    textColor = in.readString();
    textBackground = in.readString();
    text_horizontal_orient = in.readInt();
    text_vertical_orient = in.readInt();
    saveToAlbum = in.readInt();
    showWaterMarkDrawing = in.readInt() == 1;
  }

  /**
   * The Android framework uses CREATOR to rebuild the object for getParcelableExtra and
   * Bundle.getParcelable.
   */
  public static final Parcelable.Creator<PhotoOptions> CREATOR = new Parcelable.Creator<PhotoOptions>() {
    @Override
    public PhotoOptions createFromParcel(Parcel parcel) {
      return new PhotoOptions(parcel);
    }

    @Override
    public PhotoOptions[] newArray(int i) {
      return new PhotoOptions[i];
    }
  };


  /**
   * Copies the builder's values as they are. The Builder has no defaults of its own, so an unset
   * int stays 0, a string null and a boolean false. MPhoto calls all twelve setters, so none stay
   * unset there.
   */
  private PhotoOptions(Builder builder) {
    ratio = builder.ratio;
    reqWidth = builder.reqWidth;
    reqHeight = builder.reqHeight;
    mode = builder.mode;
    rotateEnable = builder.rotateEnable;
    text = builder.text;
    textColor = builder.textColor;
    textBackground = builder.textBackground;
    text_horizontal_orient = builder.text_horizontal_orient;
    text_vertical_orient = builder.text_vertical_orient;
    saveToAlbum = builder.saveToAlbum;
    showWaterMarkDrawing = builder.showWaterMarkDrawing;
  }

  @Override
  public int describeContents() {
    // The parcel holds only ints and strings, with no file descriptors, so 0 is returned.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    // Field order here is the wire format and must match the Parcel constructor.
    parcel.writeInt(ratio);
    parcel.writeInt(reqWidth);
    parcel.writeInt(reqHeight);
    parcel.writeString(mode);
    parcel.writeInt(rotateEnable ? 1 : 0);
    parcel.writeString(text);
    parcel.writeString(textColor);
    parcel.writeString(textBackground);
    parcel.writeInt(text_horizontal_orient);
    parcel.writeInt(text_vertical_orient);
    parcel.writeInt(saveToAlbum);
    parcel.writeInt(showWaterMarkDrawing ? 1 : 0);
  }

  /**
   * Each setter returns this for chaining. build may be called more than once, and each call takes
   * a separate snapshot of the current values.
   */
  public static class Builder {
    private int ratio;
    private int reqWidth;
    private int reqHeight;
    private String mode;
    private boolean rotateEnable;
    private String text;
    private int text_vertical_orient;
    private int text_horizontal_orient;
    private String textColor;
    private String textBackground;
    private int saveToAlbum;
    private boolean showWaterMarkDrawing;

    public Builder setTextVerticalOrient(int textVerticalOrient) {
      this.text_vertical_orient = textVerticalOrient;
      return this;
    }

    public Builder setTextHorizontalOrient(int textHorizontalOrient) {
      this.text_horizontal_orient = textHorizontalOrient;
      return this;
    }

    public Builder setTextBackgroundColor(String textBackground) {
      this.textBackground = textBackground;
      return this;
    }

    public Builder setTextColor(String textColor) {
      this.textColor = textColor;
      return this;
    }

    public Builder setRatio(int ratio) {
      this.ratio = ratio;
      return this;
    }

    /**
     * setWidth and setHeight fill reqWidth and reqHeight, which are the fields the crop, compress
     * and handlePic steps read.
     */
    public Builder setWidth(int width) {
      this.reqWidth = width;
      return this;
    }

    public Builder setHeight(int height) {
      this.reqHeight = height;
      return this;
    }

    public Builder setMode(String mode) {
      this.mode = mode;
      return this;
    }

    public Builder setRotateEnable(boolean rotateEnable) {
      this.rotateEnable = rotateEnable;
      return this;
    }

    public Builder setText(String text) {
      this.text = text;
      return this;
    }

    public Builder setSaveToAlbum(int saveToAlbum) {
      this.saveToAlbum = saveToAlbum;
      return this;
    }

    public Builder setShowWaterMarkDrawing(boolean showWaterMarkDrawing) {
      this.showWaterMarkDrawing = showWaterMarkDrawing;
      return this;
    }

    public PhotoOptions build() {
      return new PhotoOptions(this);
    }
  }
}

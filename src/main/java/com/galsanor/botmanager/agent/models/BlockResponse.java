/*
 * Carries a detection result deserialized by Jackson, which fills it through the setters and skips
 * any JSON properties without a matching field. The int fields read 0 when the JSON omits them.
 * actionType is an Integer and stays null, so an absent action can be told apart from one equal to
 * 0.
 */
package com.galsanor.botmanager.agent.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Block Response Model
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BlockResponse {
  private int code;
  private int blockType;
  private int detectionType;
  private int secondVerifyType;
  private String message;
  /**
   * The getter returns this list as stored, without a copy, and it is null when the JSON has no
   * such property.
   */
  private List<Integer> whitelistCodes;
  private Integer actionType;
  /**
   * Null when the response carries no screen URL.
   */
  private String screenUrl;

  public int getCode() {
    return code;
  }

  public void setCode(final int code) {
    this.code = code;
  }

  public int getBlockType() {
    return blockType;
  }

  public int getDetectionType() {
    return detectionType;
  }

  public int getSecondVerifyType() {
    return secondVerifyType;
  }

  public List<Integer> getWhitelistCodes() {
    return whitelistCodes;
  }

  public void setBlockType(final int blockType) {
    this.blockType = blockType;
  }

  public void setDetectionType(final int detectionType) {
    this.detectionType = detectionType;
  }

  public void setSecondVerifyType(final int secondVerifyType) {
    this.secondVerifyType = secondVerifyType;
  }

  public void setWhitelistCodes(final List<Integer> whitelistCodes) {
    this.whitelistCodes = whitelistCodes;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(final String message) {
    this.message = message;
  }

  public Integer getActionType() {
    return actionType;
  }

  public void setActionType(final Integer actionType) {
    this.actionType = actionType;
  }

  public String getScreenUrl() {
    return screenUrl;
  }

  public void setScreenUrl(final String screenUrl) {
    this.screenUrl = screenUrl;
  }
}

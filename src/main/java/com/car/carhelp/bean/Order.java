package com.car.carhelp.bean;

import java.io.Serializable;

/**
 * uid is the order number described above, distinct from id. The fixed serialVersionUID keeps
 * older serialized orders readable after fields change.
 */
public class Order implements Serializable{
	/***
	 * "id": "订单id",
	 * "uid": "订单号",
	 * 1。 保养项目订单号由保养供应商Code + 日期 + 八位随机数拼接而成；前缀：保养供应商Code
	 * 2。技工询价订单号由个人用户Code + 日期 + 八位随机数拼接而成；前缀：技工个人用户Code
	 * 3。其他服务项订单号由个人用户Code + 日期 + 八位随机数拼接而成；前缀：个人用户Code
	 * "createtime": "2015-06-27 16:23:18",
	 * "updatetime": "2015-06-27 16:23:18",
	 * "companyid": "公司id",
	 * "address": "地址",
	 * "companyname": "公司名称",
	 * "modelname": "服务项目名称",
	 * "imgurl": "服务项目主题图片",
	 * "voiceurl": "服务项目  语音文件",
	 * "msgex": "服务项目  语音文件时长",
	 * "companyimgurl": "公司图片",
	 * "ycbuserid": "账号id",
	 * "ycbusername": "账号名称",
	 * "faceimgurl": "用户头像",
	 * "companyuid": "供应商code",
	 * "questiontype": "询价类型：1： 保养项目  0：其他询价"
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * questiontype is text, so compare "1" or "0" with equals.
	 */
	public String address, companyname, id, uid, createtime,  modelname,
			imgurl, voiceurl, msgex, questiontype, updatetime, companyid,
			companyimgurl,ycbuserid, ycbusername,faceimgurl,companyuid ;
	
}

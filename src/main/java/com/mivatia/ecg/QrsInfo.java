/*
 * Holds one QRS record and converts it between a packed byte form and JSON. The byte constructor
 * reads a fixed header, then one measurement entry per channel for as long as the reader reports
 * more data. toBytes writes the same fields in the same order, so its output can be fed back to
 * that constructor. fromJson and toJson go through Gson on the fields.
 */
package com.mivatia.ecg;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

import utils.BytesReader;
import utils.BytesWriter;

/**
 * This Jackson annotation limits Jackson to the public fields; the Gson calls below do not read
 * it.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class QrsInfo {
	
	public QrsInfo() {
	}
	
	/**
	 * The read order is offset, type, QTValue, QTcValue, the two template numbers, then status,
	 * which is not the order the fields are declared in, and toBytes must mirror it exactly.
	 */
	public QrsInfo(byte[] data) {
		BytesReader br = new BytesReader(data);
		offset = br.readInt();
		type = br.readByte();
		QTValue = br.readShort();
		QTcValue = br.readShort();
		primaryTemplateSEQ = br.readByte();
		minorTemplateSEQ = br.readByte();
		status = br.readByte();
		List<QrsMeasureInfo> measureInfos = new ArrayList<QrsMeasureInfo>();
		// 逐导联读取测量信息
		while (br.readAvailable(Integer.class)) {
			QrsMeasureInfo qMeasureInfo = new QrsMeasureInfo();
			qMeasureInfo.nSQA=br.readByte();
			qMeasureInfo.qrsAmp=br.readShort();
			qMeasureInfo.stAmp=br.readShort();
			measureInfos.add(qMeasureInfo);
		}
		// When no channel entries follow the header, this leaves an empty array rather than null.
		dataChannel = measureInfos.toArray(new QrsMeasureInfo[0]);
	}
	
	public byte[] toBytes() {
		BytesWriter bw=new BytesWriter();
		bw.writeInt(offset);
		bw.writeByte(type);
		bw.writeShort(QTValue);
		bw.writeShort(QTcValue);
		bw.writeByte(primaryTemplateSEQ);
		bw.writeByte(minorTemplateSEQ);
		bw.writeByte(status);
		// A null dataChannel, as left by the no-argument constructor, makes this write the header
		// alone.
		for (int i = 0; dataChannel!=null&&i < dataChannel.length; i++) {
			bw.writeByte(dataChannel[i].nSQA);
			bw.writeShort(dataChannel[i].qrsAmp);
			bw.writeShort(dataChannel[i].stAmp);
		}
		return bw.toBytes();
	}
	
	public static QrsInfo fromJson(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, QrsInfo.class);
	}

	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
	
	public int offset;// QRS位置索引
	public byte type;// QRS类型
    public byte primaryTemplateSEQ;// 首选模板序号
    public byte minorTemplateSEQ;// 次选模板序号
    public short QTValue;// QT间期
    public short QTcValue;// QTc间期
    public byte status;// 状态位
	public QrsMeasureInfo[] dataChannel;
}

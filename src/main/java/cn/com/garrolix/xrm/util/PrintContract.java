/*
 * Sends fixed command sequences to a PrintUtil printer: setup in printInit, a bitmap in printImg
 * and lines of text in printText. Each method catches its own IOException, prints it and stops
 * sending the rest of that sequence, so callers get no error signal.
 */
package cn.com.garrolix.xrm.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONArray;
import com.example.print_sdk.PrintUtil;
import com.example.print_sdk.enums.ALIGN_MODE;
import com.example.print_sdk.enums.MODE_ENLARGE;

import java.io.IOException;

public class PrintContract {
	private  Context mContext;
	private  PrintUtil pUtil;
	
	public PrintContract(Context context,PrintUtil p) {
		this.mContext=context;
		this.pUtil=p;
	}
	
	/**
	 * 初始化打印机
	 */
	public void printInit(){
		try {
			// The numeric language and encoding codes are passed to the SDK unchanged.
			pUtil.printEnableCertificate(true);
			pUtil.printEnableMark(false);
			pUtil.printLanguage(0xf);
			pUtil.printEncode(0x3);
			pUtil.getVersion();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

    /**
     * 打印图片
     *
     * @param mBitmap 图片对象
     */
    public void printImg(Bitmap mBitmap) {
        try{
        	pUtil.printState();//获取打印机状态
    		pUtil.printEnableMark(true);
    		pUtil.printGoToNextMark();
    		pUtil.printConcentration(50);
    		pUtil.printBitmap2(mBitmap);
		} catch(IOException e1){
			e1.printStackTrace();
		}
    }

    /**
     * 打印文本
     *
     * @param contentText 打印内容.
     */
    public void printText(JSONArray contentText) {
		try{
			pUtil.printEnableMark(true);
			pUtil.printGoToNextMark();
			pUtil.printState();
			pUtil.printAlignment(ALIGN_MODE.ALIGN_LEFT);//左对齐
			pUtil.printFontSize(MODE_ENLARGE.NORMAL);//文字大小
			pUtil.printConcentration(100);//浓度
			pUtil.printEnableCertificate(true);
			pUtil.printLine();
			// Each array element is printed as a string and followed by printLine. An empty array
			// prints only the leading printLine.
			for (int i = 0; i < contentText.size(); i++) {
				pUtil.printText(contentText.getString(i));
				pUtil.printLine();
			}
			pUtil.printEnableCertificate(true);
		}catch(IOException e){
			e.printStackTrace();
		}
		
    }
}

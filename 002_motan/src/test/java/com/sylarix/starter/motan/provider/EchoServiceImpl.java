package com.sylarix.starter.motan.provider;

import com.sylarix.starter.motan.consumer.MotanStarterTest.EchoService;
import com.weibo.api.motan.config.springsupport.annotation.MotanService;

/**
 * The provider's service, exported by the starter's annotation scanning.
 */
@MotanService
public class EchoServiceImpl implements EchoService{

    @Override
    public String echo(String text){
        return "echo " + text.length();
    }
}

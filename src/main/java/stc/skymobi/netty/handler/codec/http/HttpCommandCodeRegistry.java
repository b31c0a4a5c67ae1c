package stc.skymobi.netty.handler.codec.http;

import stc.skymobi.netty.handler.codec.http.transformer.HttpRequestTransformer;

/**
 * @Description: 接收到不同的HTTP消息码，需要有不同的处理逻辑，需要创建不同的CommandCode
 *               很显然，需要提供一种机制将这条命令的创建器注册进去，从而在收到不同信息码的时候能够创建出不同的命令
 * 
 */
public interface HttpCommandCodeRegistry {

    /**
     * @Title register
     * @Description 通过指定的id，注册一条消息，只有在被注册的消息才认为是有效消息
     */
    public void register(String cmdCode, HttpRequestTransformer trans);

    /**
     * @Title unregister
     * @Description 将某条消息注销，使其不再是一条有效的消息
     */
    public boolean unregister(String cmdCode, HttpRequestTransformer trans);

}

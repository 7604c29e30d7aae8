package cn.velvirio.esubao.weights;

import androidx.core.content.FileProvider;

/**
 * 应用自己的 FileProvider，authority 为 cn.velvirio.esubao.velvirioProvider，
 * 共享的目录见 res/xml/file_paths.xml。
 */
public class VelvirioFileProvider extends FileProvider {
}

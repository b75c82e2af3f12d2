/* Host stand-in for Mojang's DefaultVertexFormat (see README): the formats the mod and the stand-in name. */
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /** BLOCK. */
    public static final VertexFormat f_85811_ = new VertexFormat("BLOCK");
    /** NEW_ENTITY. */
    public static final VertexFormat f_85812_ = new VertexFormat("NEW_ENTITY");
    /** PARTICLE. */
    public static final VertexFormat f_85813_ = new VertexFormat("PARTICLE");
    /** POSITION_COLOR. */
    public static final VertexFormat f_85815_ = new VertexFormat("POSITION_COLOR");
    /** POSITION_COLOR_NORMAL. */
    public static final VertexFormat f_166851_ = new VertexFormat("POSITION_COLOR_NORMAL");

    private DefaultVertexFormat() {}
}
